/*
 * Robolectric tests for SACSound, reached through app commands, the release of a header bar
 * button, and a sound tag that SACInflater reads from XML, plus a file-name helper. Before each
 * test, every media source is given a one-second length, the app is started, and the SACSound
 * singleton is kept in sound. Effects are checked against ShadowSoundPool's record of played
 * sounds, and music against ShadowMediaPlayer's state and volume.
 */
package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Xml;
import android.view.MotionEvent;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.xmlpull.v1.XmlPullParser;

public class SoundTest extends AppTestBase {

    SACSound sound;

    @Before
    public void startApp() throws Exception {
        // a second of music for any file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        sound = SACSound.getInstance(activity);
    }

    @SuppressWarnings("unchecked")
    List<ShadowSoundPool.Playback> played() throws Exception {
        // playedSounds is private in Robolectric's ShadowSoundPool and is read by reflection, so
        // renaming it there breaks this helper.
        Field f = ShadowSoundPool.class.getDeclaredField("playedSounds");
        f.setAccessible(true);
        return (List<ShadowSoundPool.Playback>) f.get(shadowOf(sound.mSoundPool));
    }

    @Test
    public void soundeffectPlayPlaysTheNamedEffect() throws Exception {
        command("soundeffect_play?soundId=se_click.ogg");
        assertEquals(1, played().size());
        // The command names the file with its .ogg suffix, yet the play must use the id stored
        // under se_click.
        assertEquals((int) sound.mSoundeffects.get("se_click"), played().get(0).soundId);
        // an effect that shellapp.xml doesn't list plays nothing
        command("soundeffect_play?soundId=nosuch.ogg");
        assertEquals(1, played().size());
    }

    @Test
    public void barButtonReleasePlaysItsSoundeffect() throws Exception {
        // ACTION_DOWN alone plays nothing; the effect fires on ACTION_UP.
        activity.getHeader().getChildAt(1)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(played().isEmpty());
        activity.getHeader().getChildAt(1)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals((int) sound.mSoundeffects.get("se_click"), played().get(0).soundId);
    }

    @Test
    public void musicCommandsDriveThePlayer() throws Exception {
        // duration=0.5 starts a fade-in from volume 0, and loop=1 makes the player loop.
        command("music_play?musicId=bgm_main.mp3&duration=0.5&loop=1");
        MediaPlayer player = sound.mPlayer;
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.01f);
        // Idling a full second covers the half-second fade, which must end at volume 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);

        command("music_pause");
        assertEquals(State.PAUSED, shadowOf(player).getState());
        command("music_resume");
        assertEquals(State.STARTED, shadowOf(player).getState());

        // A fading stop clears mPlayer at once, but the old player reaches END only after the
        // fade.
        command("music_stop?duration=0.5");
        assertNull(sound.mPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void soundTagInsideTheLayoutLoadsItsEffects() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<shellapp><layout><sound><soundeffect file=\"se_click.wav\" />"
                + "</sound></layout></shellapp>"));
        // the parser that Resources.getXml would give for this file
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close")
                        ? null : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes())
                                .invoke(xml, args));
        Resources resources = activity.getResources();
        // Without this, the singleton left by startApp could already hold se_click, and the final
        // assertion could pass without the XML being read.
        clearStatic(SACSound.class, "sInstance");
        SACInflater inflater = new SACInflater(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                // getXml ignores the id and returns the proxy, so initialize(R.xml.shellapp) reads
                // the string above.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public XmlResourceParser getXml(int id) {
                        return parser;
                    }
                };
            }
        });
        // The proxy forwards each call by name to XmlPullParser and answers close with null, so
        // the inflater may only use XmlPullParser methods; one that exists only on AttributeSet
        // would throw NoSuchMethodException.
        inflater.initialize(R.xml.shellapp);
        assertTrue(inflater.getSound().mSoundeffects.containsKey("se_click"));
    }

    @Test
    public void stripExtensionDropsOnlyTheLastSuffix() {
        assertEquals("se.click", Utils.stripExtensionFromFileName("se.click.ogg"));
        // A leading dot alone does not count as an extension, and a name with no dot, such as bgm,
        // comes back unchanged.
        assertEquals(".png", Utils.stripExtensionFromFileName(".png"));
        assertEquals("bgm", Utils.stripExtensionFromFileName("bgm"));
    }
}
