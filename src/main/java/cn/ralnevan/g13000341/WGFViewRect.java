/*
 * Holds a mutable integer rectangle that layout code cuts up in place: slice methods peel a strip
 * off this rect and return it as a new one, while inset and convertWVGAtoScreenSize change this
 * rect and return it so calls can be chained.
 */
package cn.ralnevan.g13000341;

public class WGFViewRect implements Cloneable
{
	public int left;
	public int top;
	public int width;
	public int height;
	
	public WGFViewRect()
	{
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}
	
	public WGFViewRect(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public WGFViewRect(float left, float top, float width, float height)
	{
		this.left = (int)left;
		this.top = (int)top;
		this.width = (int)width;
		this.height = (int)height;
	}
	
	public WGFViewRect clone()
	{
		WGFViewRect clonedRect = null;
		try 
		{			
			clonedRect = (WGFViewRect)super.clone();					
		} catch (CloneNotSupportedException e) 
		{    			
			e.printStackTrace();    				    			
		}			
		// Writes back the values super.clone already copied, so the clone starts equal to this
		// rect.
		clonedRect.setFrame(left, top, width, height);
		return clonedRect;
	}
	
	public void setFrame(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public Float[] getRectWithFloatArray()
	{
		Float[] rect = {(float)left, (float)top, (float)width, (float)height};
		return rect;
	}
	
	public  WGFViewRect inset(float topOffset, float rightOffset, float bottomOffset, float leftOffset)
	{
		// Compound assignment narrows the float result to int, so with top 10, an offset of 2.7
		// gives 12.
		top += topOffset;
		height -= topOffset + bottomOffset;
		
		left += leftOffset;
		width -= leftOffset + rightOffset;
		
		return this;
	}
	
	/**
	 * Positive pixels cut from the top: for top 0, height 100, slice(30) returns top 0, height 30
	 * and leaves this at top 30, height 70. With slice(-30), this keeps top 0 with height 70, and
	 * the result gets top 70, height 30.
	 */
	public WGFViewRect sliceVertical(int pixels)
	{
		WGFViewRect newRect = clone();
		
		if(pixels < 0)
		{
			newRect.height = -pixels;
			
			height += pixels;
			
			newRect.top += height;
		}
		else
		{
			newRect.height = pixels;
			
			top += pixels;
			height -= pixels;			
		}
		return newRect;
	}
	
	public WGFAbsoluteLayout.LayoutParams getLayoutParams()
	{
		return new WGFAbsoluteLayout.LayoutParams(this.left, this.top, this.width, this.height);
	}
	
	/**
	 * Works like sliceVertical on the x axis: positive pixels take the strip from the left,
	 * negative from the right.
	 */
	public WGFViewRect sliceHorizontal(int pixels)
	{
		WGFViewRect newRect = clone();
		
		if(pixels < 0)
		{
			newRect.width = -pixels;
			
			width += pixels;
			
			newRect.left += width;
		}
		else
		{
			newRect.width = pixels;
			
			left += pixels;
			width -= pixels;			
		}
		return newRect;
	}
	
	// Scales a rect laid out for a 480-pixel-wide screen to the actual screen width.
	public WGFViewRect convertWVGAtoScreenSize()
	{
		int screenWidth = ScreenUtils.getScreenWidth();
		
		// Both axes use the width ratio, so proportions hold; on a 720-pixel screen the ratio is
		// 1.5 and a left of 101 becomes floor(151.5) = 151.
		float wvgaToScreenRatio = screenWidth / 480.0f;
		
		left = (int)Math.floor(left * wvgaToScreenRatio);
		top = (int)Math.floor(top * wvgaToScreenRatio);
		width = (int)Math.floor(width * wvgaToScreenRatio);
		height = (int)Math.floor(height * wvgaToScreenRatio);
		
		return this;
	}
	
	public String toString()
	{
		return "WGFViewRect (" + left + "," + top + "-" + width + "," + height + ")";
	}


}
