/*
 * Holds the primary and secondary colour arrays of an effect.
 */
package com.daltanor.chromakit2;

public class ChromaColor implements Cloneable {
    public int[] colors;
    public int[] secondColors;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChromaColor{");
        sb.append("colors=").append(formatColors(this.colors));
        sb.append('}');
        return sb.toString();
    }

    private static String formatColors(int[] colors) {
        String formatted = "";
        for(int color : colors){
            // Alpha is masked off and each colour ends with a dash, e.g. 0xFFFF0000 gives
            // "FF0000-".
            formatted = formatted + String.format("%06X", color & 0xFFFFFF) + "-";
        }
        return formatted;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares both arrays with the original.
        return super.clone();
    }
}
