package com.example.kidproject;

import com.example.kidproject.testing.Phone;
import com.example.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the start of the app. Robolectric is the phone, the stand-in server (stubs/server) the
 * backend. It opens the manifest's launcher activity, follows every activity that is started, and
 * prints the screen (every window's view tree with ids and texts, and new toasts) after each step.
 *
 *   mvn -q test -Dtest=LaunchApp -Dlaunch.steps="wait=3|tap=下一步|..."
 *
 * Steps, separated by '|', act as the phone's user and system would:
 *   tap=X            tap the view whose text or id name is X (topmost window first)
 *   type=ID:TEXT     type TEXT into the view with id name ID; "$sms" stands for the last code the
 *                    stand-in server printed (the user reads it from the output)
 *   hold=X           press and hold the view whose text or id name is X
 *   draw=ID:0125     draw a pattern through the points 0..8 (3x3) of the pattern view with id name ID
 *   back             press the back key
 *   home             press the home key: the app goes to the background
 *   pull=ID          pull the list with id name ID down to refresh it
 *   notification     open the newest notification in the status bar
 *   swipe=ID         swipe the pager with id name ID on to its next page
 *   wait=N           let N simulated seconds pass
 *   launch           open the launcher activity again (as from the home screen)
 *   push=JSON        the push service delivers a custom message with this extra JSON to the app
 *   png=FILE         save a picture of the top screen
 *   watch=ID         the stand-in server gets a watch with this id that can be added to an account
 *   version=V        the app's vendor publishes version V on the stand-in server (the app is 1.0)
 *   press=ID:N       a finger rests on the view with id name ID for N seconds, then lifts (the talk button)
 *   touch=ID:X,Y     a finger taps the view with id name ID at X,Y, pixels from its top left (a map)
 *   pick=ID:N        pick the item at position N (0 the first) of the list or grid with id name ID
 * The watch acts through the stand-in server's watch* methods; the push that the server queues for
 * it is then delivered, as the push service would:
 *   position=ID:LAT,LNG      it reports a position (the answer to 定位 and 紧急定位)
 *   recording=ID:N           it answers 监听 with a recording of N seconds
 *   voice=ID:N               it sends a voice message of N seconds
 *   sos=ID:N                 its SOS key, with a recording of N seconds
 *   alert=ID:OP:TITLE        an alert: OP low_bat, arrive, leave, unk_zone_move, unk_zone_stay, attend_loc
 *   event=ID:OP:TITLE:TEXT   another event, e.g. OP notice
 *   read=ID:TK               it has read the message with token TK ("Message for ID: token TK" printed)
 *   offline=ID, online=ID    it goes off line, and back
 * The pom's surefire configuration leaves this class out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        try {
            Phone phone = new Phone(server);
            phone.launch();
            for (String step : System.getProperty("launch.steps", "").split("\\|")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("\n>>> " + step);
                phone.step(step);
            }
        } finally {
            server.stop();
        }
    }
}
