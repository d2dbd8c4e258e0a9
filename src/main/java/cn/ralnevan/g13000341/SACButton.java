/*
 * Reads one button element's attributes into public fields for SACInflater. The normal image,
 * pressed image and click sound lose their file extension so they can later be looked up by
 * resource name. Both link targets are kept exactly as given. The base constructor receives the
 * same attributes and display size first.
 */
package cn.ralnevan.g13000341;

import java.util.Map;

public class SACButton extends SACBase {
	
	public static final String TAG = SACButton.class.getSimpleName();
	
	public static final String BUTTON_TAG = "button";
	
	private static final String NORMAL = "normal";
	private static final String OVER = "over";
	private static final String SOUNDEFFECT = "soundeffect";
	private static final String HREF = "href";
	private static final String HREF_SANDBOX = "hrefSandbox";
	
	/* 按钮正常的时候状态对应的drawable */
	public String normal;
	/* 按钮按住的时候状态对应的drawable */
	public String over;
	/* 按钮点击时候发出的声音 */
	public String soundeffect;
	/* 按钮点击后跳转的页面url */
	public String href;
	/* 按钮点击后跳转的用于sandbox服务器的页面url */
	public String hrefSandbox;
	
	public SACButton(Map<String, String> attr, int dispWidth, int dispHeight) {
		super(attr, dispWidth, dispHeight);
		
		this.normal = attr.get(NORMAL);
		this.over = attr.get(OVER);
		this.soundeffect = attr.get(SOUNDEFFECT);
		
		// Drops the last dot-separated part: "btn_home.png" splits into ["btn_home","png"], so len
		// is 4 and "btn_home" is left. A value with no dot, or one like ".png" where len equals
		// the whole length, is kept unchanged.
		if (this.normal != null) {
			String[] parts = this.normal.split("\\.");
			if (parts.length > 1) {
				int len = parts[parts.length - 1].length() + 1;
				if (len < this.normal.length()) {
					this.normal = this.normal.substring(0, this.normal.length() - len);
				}	
			}
		}
		
		// Same extension removal as for normal; SACInflater uses the result as a drawable name for
		// the pressed state.
		if (this.over != null) {
			String[] parts = this.over.split("\\.");
			if (parts.length > 1) {
				int len = parts[parts.length - 1].length() + 1;
				if (len < this.over.length()) {
					this.over = this.over.substring(0, this.over.length() - len);
				}	
			}
		}
		
		if (this.soundeffect != null) {
			// Unlike the two image names, the sound name is handed to Utils for the same kind of
			// stripping.
			this.soundeffect = Utils.stripExtensionFromFileName(this.soundeffect);
		}
		
		this.href = attr.get(HREF);
		this.hrefSandbox = attr.get(HREF_SANDBOX);
	}
}
