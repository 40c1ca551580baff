// Stand-in for Minecraft 1.20.1's Resource (intermediary class_3298): one data file, opened on demand.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class class_3298 {
    private final Callable<InputStream> opener;

    /**
     * Unlike the game's Resource, which also holds the resource pack it came from, this one holds
     * only the stream opener.
     */
    public class_3298(Callable<InputStream> opener) {
        this.opener = opener;
    }

    public InputStream method_14482() throws IOException {
        try {
            return opener.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8));
    }
}
