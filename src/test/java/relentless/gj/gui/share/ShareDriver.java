package relentless.gj.gui.share;

import java.awt.Window;

/**
 * Runs Share in its own process and works it to its end, which is the end of the process:
 * "exit" picks File > Exit!; "cancel" cancels the Configuration that starts without share.ini,
 * then prints the message that follows.
 */
public class ShareDriver {
    public static void main(String[] args) throws Exception {
        new Thread(() -> new Share().run(new String[0])).start();

        if (args[0].equals("exit")) {
            Gui.click(((ShareMainFrame) Gui.window("Share :-)")).mniExit);
        } else {
            Gui.answer("Couldn't read config file");
            Gui.click(Gui.window("Configuration"), "Cancel");
            Window w = Gui.window("Couldn't initialize Share :-< ");
            System.out.println(Gui.message(w));
            Gui.answer(w);
        }

        Thread.sleep(Gui.TIMEOUT_MS);
        System.exit(1);
    }
}
