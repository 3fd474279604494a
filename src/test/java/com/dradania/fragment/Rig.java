package com.dradania.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.dradania.cassist.MainActivity;
import com.dradania.cassist.ReceiverHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.casio.cassist.R;
import standin.host.Start;
import standin.receiver.Receiver;

/** The connection screens' tests: receiver stand-ins, the app started from its launcher, waits on the main looper. */
public class Rig {

    /** Starts a receiver stand-in, with its projector control link, on address; a null code turns login codes off. */
    public static Receiver receiver(String address, String name, String code) throws Exception {
        File folder = Files.createTempDirectory("receiver").toFile();
        Receiver receiver = new Receiver(address, name, code, folder, 320, 240);
        receiver.start();
        return receiver;
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app and waits until its receiver list shows the receiver at address. */
    public static MainActivity start(String address) throws Exception {
        MainActivity app = (MainActivity) Start.launch();
        until(address + " listed", () -> position(app, address) >= 0);
        return app;
    }

    public static Fragment shown(Activity app) {
        shadowOf(Looper.getMainLooper()).idle();
        return app.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static ListView list(Activity app) {
        return (ListView) app.findViewById(R.id.listview);
    }

    /** The list position of the receiver at address, or -1. */
    public static int position(Activity app, String address) {
        ListView list = list(app);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (((ReceiverHolder) list.getItemAtPosition(i)).getIP().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the receiver at address in the list, then presses Select. */
    public static void select(Activity app, String address) {
        ListView list = list(app);
        list.performItemClick(null, position(app, address), 0);
        app.findViewById(R.id.MSG_ID005).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert dialog shown last, or "" while none shows. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
    }
}
