package com.quaviro.game_list;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import webhosts.WebHostServer;

/** What the tests share: waiting for the app's background work, and the stand-in web hosts. */
final class AppHarness {

    private static File webRoot;

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Opens an emulator's ROM list as the emulator list does, with extra romtype. */
    static RomListActivity openRomList(String romtype) {
        return Robolectric.buildActivity(RomListActivity.class, new Intent().putExtra("romtype", romtype)).setup().get();
    }

    /** Starts the stand-in web hosts once, points the JVM's proxy at them and returns their ROOT. */
    static File webHosts() throws Exception {
        if (webRoot == null) {
            webRoot = Files.createTempDirectory("webhosts").toFile();
            new WebHostServer(webRoot).useAsProxy();
        }
        return webRoot;
    }

    /** Puts a file on a stand-in host, served as http(s)://host/path. */
    static void serve(String host, String path, byte[] content) throws Exception {
        File file = new File(webHosts(), host + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** A plain image of the given size, encoded as png or jpg. */
    static byte[] image(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
