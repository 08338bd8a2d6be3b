/*
 * One stored slide deck as Store saves it: its identity and list line (id, name, uploader, date),
 * the kept original file (src, empty when none) and its slides. A slide's kind picks how SlideView
 * draws it: 0 content with bullets, 1 cover with title and sub, 2 picture at path, 3 text page.
 * Like PptxModel, these are plain holders with public mutable fields and defaults set in the field
 * initializers, so a fresh instance is safe to save and draw.
 */
package com.valrerex.app;

import java.util.ArrayList;
import java.util.List;

public class Deck {
    public static class Slide { public int kind; public String title="", sub="", path=""; public String[] bullets=new String[0]; }

    public String id="", name="", uploader="", date="", src="";
    public List<Slide> slides=new ArrayList<>();
}
