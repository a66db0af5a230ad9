package jp.valvavel.ninow2.IO.Demo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.valvavel.ninow2.Common.OperationLog;
import jp.valvavel.ninow2.Data.Config.RunInfo;

/**
 * Reads the demo mode's data files from the app's assets (ScreenCode.TESTDATA_PATH).
 */
public class DemoFileManager {
    /** The whole asset as text; "" when it can't be read. */
    public static String read(String path) {
        try (InputStream in = RunInfo.getInstance().getAssetManager().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            OperationLog.getInstance().exception(e);
            return "";
        }
    }
}
