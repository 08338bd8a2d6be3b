/*
 * Plain data holders for a parsed presentation: a model holds slides, each slide holds shapes, and
 * each shape carries text paragraphs made of runs or table rows of cells. The classes have public
 * mutable fields and no behavior, with defaults set in the field initializers.
 */
package com.valrerex.app;

import java.util.ArrayList;
import java.util.List;

public class PptxModel {
    /**
     * Colors are packed ARGB ints, so the default is opaque black.
     */
    public static class Run { public String text; public boolean bold; public float size=18; public int color=0xFF000000; }
    public static class Para { public int align; public List<Run> runs=new ArrayList<>(); public float marL; public float spaceBefore; public float spacing=1.2f; public String bullet; }
    /**
     * hasFill is kept apart from fill because a fill of 0 is itself a valid color int.
     */
    public static class Cell { public float w; public int fill; public boolean hasFill; public List<Para> paras; }
    public static class Row { public float h; public List<Cell> cells=new ArrayList<>(); }
    public static class Shape {
        public String prst="rect", image;
        public int type;
        public float x,y,w,h;
        public float[] crop;
        public int fill; public boolean hasFill; public int lineColor; public boolean hasLine; public float lineW;
        public int anchor;
        public float padL=91440,padR=91440,padT=45720,padB=45720;
        public List<Para> paras;
        public List<Row> rows;
    }
    public static class Slide { public int bg=0xFFFFFFFF; public List<Shape> shapes=new ArrayList<>(); }

    public int width=12192000, height=6858000;
    public List<Slide> slides=new ArrayList<>();
}
