package com.welronix.util;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * Appends one JSON object per line to a log file, and marks each touch on screen with a small red
 * square.
 */
public class TestLabLogger extends EventHandlerAdapter {

    private final static String LOG_TAG = "TestLab";

    private static final String TEST_LAB_DIR = "test-lab";
    private static final String TEST_LAB_LOG_FILE = "test-lab-logs.txt";
    /**
     * Created eagerly; nothing is opened until initialize() is called.
     */
    private static TestLabLogger instance = new TestLabLogger(TEST_LAB_LOG_FILE);

    private File file;
    private FileWriter writer;
    private String fileName;
    private boolean initialized;
    private View touchIndicator;
    private final int TOUCH_INDICATOR_SIZE = 25;

    /**
     * Used to log messages to a file on device for use with test lab runs
     *
     * @param fileName the file used to log data
     */
    private TestLabLogger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets the singleton instance of TestLabLogger
     *
     * @return a single instance of TestLabLogger
     */
    public static TestLabLogger getInstance()
    {
        return instance;
    }

    /**
     * Configures and opens the writer to output the log file in the given file directory
     *
     * @param fileDir The directory containing the test lab folder on device
     */
    public void initialize(File fileDir) {
        // Already writing, so skip reopening and re-registering.
        if (writer != null) {
            return;
        }

        fileDir = new File(fileDir, TEST_LAB_DIR);
        file = new File(fileDir, fileName);
        // Logging happens only if the file already exists; this method never creates it. Touch
        // marking is set up either way.
        if (file.exists()) {
            open();
        } else {
                android.util.Log.v(LOG_TAG, "File doesn't exist or wasn't found; not logging");
        }

        touchIndicator = new View();
        // The indicator lets touches pass through, so showing it does not intercept input.
        touchIndicator.setPassThroughTouches(true);
        touchIndicator.setBackgroundColor(1.0f, 0.0f, 0.0f, 1.0f);
        touchIndicator.setPositionAndSize(0.0f, 0.0f, (float) TOUCH_INDICATOR_SIZE, (float) TOUCH_INDICATOR_SIZE);

        Director.getKeyWindow().addEventHandler(this);

        initialized = true;
    }

    @Override
    public boolean touchBegan(Touch touch, TouchEvent event) {
        Point touchPoint = touch.getPosition();
        int x = (int)touchPoint.x;
        int y = (int)touchPoint.y;

        // Coordinates are truncated to whole pixels. The square's top-left corner is placed at the
        // touch point.
        touchIndicator.setPosition(x, y);
        Director.addOverlayView(touchIndicator);

        // Removal is queued on the main thread rather than done here, so the indicator stays
        // visible until that task runs.
        Director.runOnMainThread("hideTouchIndicator", () -> {
            Director.removeOverlayView(touchIndicator);
        });

        return false;
    }

    public void close() {
        if (writer == null) {
            return;
        }

        try {
            writer.close();
            // The writer is cleared only after a successful close; if close throws, it stays set.
            writer = null;
        } catch (Exception e) {
            android.util.Log.i(LOG_TAG,
                "Unable to close test lab log file writer", e);
        }
    }

    private void open()
    {
        if (writer != null) {
            return;
        }

        try {
            // Opened in append mode, so earlier runs' lines are kept.
            writer = new FileWriter(file, true);
        } catch (Exception e) {
            android.util.Log.i(LOG_TAG,
                "Unable to open test lab log file", e);
        }
    }

    /**
     * Writes a message to the log file
     *
     * @param action The action to report on
     * @param details The information to write to the log file
     */
    public void writeJson(String action, JSONObject details) {
        // Does nothing unless open() succeeded.
        if (writer == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("details", details);
            writer.append(jsonObject.toString());
            writer.append("\n");
            // Flushed after every line so the entries reach the file even if the process ends
            // without close().
            writer.flush();
        } catch (Exception e) {
            android.util.Log.i(LOG_TAG, "Unable to write message to log file", e);
        }
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
