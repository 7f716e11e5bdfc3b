// Stand-in for AndroidPdfViewer's PDFView (not served here; the real one renders with the native
// pdfium library). It draws no pages: load() reads the file, counts its page objects and reports
// the count to the listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void fitToWidth() {
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoad;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        /**
         * Counts on the calling thread, so loadComplete fires before load returns, where the
         * library decodes in the background and reports later. An unreadable file gives no
         * callback at all, while the library reports an error.
         */
        public void load() {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                int count = 0;
                for (Matcher m = PAGE.matcher(text); m.find(); ) {
                    count++;
                }
                pageCount = count;
            } catch (IOException e) {
                pageCount = 0;
                return;
            }
            if (onLoad != null) {
                onLoad.loadComplete(pageCount);
            }
        }
    }
}
