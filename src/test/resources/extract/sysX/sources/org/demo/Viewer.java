package org.demo;

import java.util.List;

/** Shows the parsed page. */
public class Viewer {
    private List<String> lines;

    public void renderPage(String title) {
        // draw the window
        System.out.println("Rendering " + title);
    }

    class Inner {
    }
}
