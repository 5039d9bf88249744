/*
 * Copies byte streams in fixed-size blocks and downloads a URL to a local file. An optional
 * FileCopyClient can stop a copy between blocks. download writes into a partial file beside the
 * target and renames it only after a complete copy.
 */
package com.quaviro.game_list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {
    
    private final static String LOG_TAG = FileCopier.class.getSimpleName();

    private final static int BLOCK_SIZE = 8192;
    
    private FileCopyClient client;
    
    public FileCopier() {
    }
    
    public FileCopier(FileCopyClient client) {
        this.client = client;
    }
    
    public void setClient(FileCopyClient client) {
        this.client = client;
    }

    /**
     * Closes both streams. Returns true only when the input was copied to its
     * end.
     */
    public boolean copy(InputStream in, OutputStream out) {
        boolean result = false;
        try {
            byte[] buffer = new byte[BLOCK_SIZE];
            int count;
            // The quit flag is checked after each read and before that block is written, so a
            // stopped copy ends at a block boundary and returns false.
            while ((count = in.read(buffer)) != -1) {
                if (client != null && client.toQuit()) {
                    out.flush();
                    out.close();
                    in.close();
                    return result;
                }
                out.write(buffer, 0, count);
            }
            out.flush();
            out.close();
            in.close();
            result = true;
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e1) {
            }
            try {
                out.close();
            } catch (Exception e1) {
            }
        }
        return result;
    }

    public boolean download(String url, String path, boolean forceOverwrite) {
        boolean result = false;
        File outFile = new File(path);
        // Without forceOverwrite, an existing file counts as done and nothing is fetched.
        if (!forceOverwrite && outFile.exists()) {
            result = true;
        } else {
            File tmpFile = new File(path + Utils.PARTIAL_FILE_SUFFIX);
            File parentFile = tmpFile.getParentFile();
            if (parentFile.exists() || parentFile.mkdirs()) {
                // A one-element array used as an out parameter for the size that
                // getInputStreamAndSize reports.
                int[] size = new int[1];
                InputStream in = Utils.getInstance().getInputStreamAndSize(url, size);
                if (in != null) {
                    // A reported size equal to the current file's length counts as already
                    // downloaded. The stream is closed and true returned, even with
                    // forceOverwrite.
                    if (size[0] == outFile.length()) {
                        Utils.getInstance().closeInputStream(in);
                        result = true;
                    } else {
                        try {
                            FileOutputStream out = new FileOutputStream(tmpFile);
                            // copy closes both streams itself, so only a failure to open the
                            // temporary file needs the explicit close in the catch.
                            boolean ok = copy(in, out);
                            if (!ok) {
                                result = false;
                            } else {
                                tmpFile.renameTo(new File(path));
                                result = true;
                            }
                        } catch (Exception e) {
                            Utils.getInstance().closeInputStream(in);
                        }
                    }
                }
            }
        }
        
        return result;
    }

    public interface FileCopyClient {
        
        public boolean toQuit();
    }
}
