package com.taldenia.allinstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class CarBackup {

    private CarBackup() {
    }

    /** Reads the stream to its end. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
