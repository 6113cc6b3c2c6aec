/*
 * Pairs a lighting mode with a brightness for listeners; the fields are final, but the referenced
 * mode object stays mutable.
 */
package com.daltanor.chromakit2;

public class Chroma {
    public final ChromaMode chromaMode;

    public final int brightness;

    public Chroma(ChromaMode chromaMode, int brightness) {
        this.chromaMode = chromaMode;
        this.brightness = brightness;
    }

    @Override
    public String toString() {
        return "Chroma{" +
                "chromaMode=" + this.chromaMode +
                ", brightness=" + this.brightness +
                '}';
    }
}
