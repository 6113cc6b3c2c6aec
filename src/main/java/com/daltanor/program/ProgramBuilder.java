/*
 * Compiles a color and a list of timed steps into a hex program split over three color channels.
 * build quantizes the color and writes a two-word header for each channel. For every step it then
 * appends ramp codes from encodeRun or pause codes from encodeLevel, and it ends each channel with
 * a loop word aimed just past its header. encodeLevel splits a duration into coarse and fine jump
 * counts and reports the time actually encoded, so build can carry the rounding error into the
 * next pause. assemble writes three prefix words and the three lists as four-digit hex and works
 * out where each channel starts.
 */
package com.daltanor.program;

import java.util.ArrayList;
import java.util.List;

public class ProgramBuilder {
  private final int durationMs;
  
  private final double coarseStep;
  
  private final double fineStep;
  
  private final double unitStep;
  
  private final double coarseRange;
  
  private final double fineRange;
  
  private final double wideStep;
  
  /**
   * Step sizes shrink as durationMs grows: 1000 ms gives coarseStep 512, fineStep 16, unitStep 1,
   * coarseRange 15872, fineRange 496 and wideStep 16, and 2000 ms halves each. A durationMs of 0
   * makes them all Infinity.
   */
  public ProgramBuilder(int durationMs) {
    this.durationMs = durationMs;
    double seconds = durationMs / 1000.0D;
    this.coarseStep = 512.0D / seconds;
    this.fineStep = 16.0D / seconds;
    this.unitStep = 1.0D / seconds;
    this.coarseRange = 31.0D * this.coarseStep;
    this.fineRange = 31.0D * this.fineStep;
    this.wideStep = 16.0D * this.unitStep;
  }
  
  public static void appendAll(StringBuilder builder, List<Short> codes) {
    for (int i = 0; i < codes.size(); i++)
      appendHex(builder, codes.get(i)); 
  }
  
  private static void appendHex(StringBuilder builder, Short code) {
    // Masking to 16 bits keeps shorts with the top bit set, such as 0x9C00, from printing as
    // eight-digit negative hex; the loop then left-pads, so 21 becomes "0015".
    String hex = Integer.toHexString(code.shortValue() & 0xFFFF);
    for (int i = 0; i < 4 - hex.length(); i++)
      builder.append("0"); 
    builder.append(hex);
  }
  
  public ProgramData build(int color, int[][] steps) {
    // firstStart 3 passed to assemble counts these three words, so red data begins at word index
    // 3.
    Short prefix0 = (short) 448;
    Short prefix1 = (short) 21;
    Short prefix2 = (short) 42;
    List<Short> redCodes = new ArrayList<>(96);
    List<Short> greenCodes = new ArrayList<>(96);
    List<Short> blueCodes = new ArrayList<>(96);
    // 0xFF8003 quantizes to 0xFC8000, giving red 252, green 128 and blue 0.
    int quantized = ProgramData.quantizeColor(color);
    int red = (quantized & 0xFF0000) >> 16;
    int green = (quantized & 0xFF00) >> 8;
    int blue = quantized & 0xFF;
    redCodes.addAll(encodeHeader(0, true));
    greenCodes.addAll(encodeHeader(1, true));
    blueCodes.addAll(encodeHeader(2, true));
    // Each header is two words, so every loop start is 2; the closing loop word at the end targets
    // it.
    int redLoopStart = redCodes.size();
    int greenLoopStart = greenCodes.size();
    int blueLoopStart = blueCodes.size();
    // Difference between requested and encoded time of the first channel, added to the next pause step
    double remainder = 0.0D;
    // Each step is {type, duration}; type -10 is a pause
    for (int step = 0; step < steps.length; step++) {
      boolean isLast = (step == steps.length - 1);
      int type = steps[step][0];
      double duration = steps[step][1];
      for (int channel = 1; channel <= 3; channel++) {
        List<Short> list;
        int channelValue;
        if (channel == 1) {
          list = redCodes;
          channelValue = red;
        } else if (channel == 2) {
          list = greenCodes;
          channelValue = green;
        } else {
          list = blueCodes;
          channelValue = blue;
        } 
        // The list size is the index the next word will take, so loop targets produced inside
        // encodeRun and encodeLevel are absolute positions within this channel's list.
        int offset = list.size();
        if (type != -10) {
          switch (type) {
            case 0:
            case 1: {
              Segment segment = encodeRun(type, channelValue, (int)duration, offset);
              list.addAll(segment.codes);
              // Only the red channel updates remainder; for example, requesting 5000 with 3200
              // encoded carries 1800 into the next pause.
              if (channel == 1)
                remainder = duration - segment.level + remainder; 
              break;
            }
            // Types other than 0, 1 and -10 add no words to any channel.
            default:
              break;
          } 
        } else if (channel == 1) {
          double wideStep = this.wideStep;
          // With wideStep 16, a 500 pause after remainder 10 becomes 494, or 478 on the last step.
          duration = duration + remainder - wideStep;
          if (isLast)
            duration -= wideStep; 
          list.addAll(encodeLevel(duration, offset).codes);
          list.add(Short.valueOf(ProgramData.encodeEnd(12)));
          remainder = 0.0D;
        } else {
          // Green and blue get no timing words on a pause, only a different end word.
          list.add(Short.valueOf(ProgramData.encodeEnd(128)));
        } 
      } 
    } 
    redCodes.add(Short.valueOf(ProgramData.encodeLoopStart(0, redLoopStart)));
    greenCodes.add(Short.valueOf(ProgramData.encodeLoopStart(0, greenLoopStart)));
    blueCodes.add(Short.valueOf(ProgramData.encodeLoopStart(0, blueLoopStart)));
    return assemble(prefix0, prefix1, prefix2, 3, redCodes, greenCodes, blueCodes);
  }
  
  public ProgramData buildPattern(int color, int firstDuration, int secondDuration, int thirdDuration, int fourthDuration) {
    return build(color, new int[][] { { 0, firstDuration }, { -10, secondDuration }, { 1, thirdDuration }, { -10, fourthDuration } });
  }
  
  private ProgramData assemble(Short prefix0, Short prefix1, Short prefix2, int firstStart, List<Short> redCodes, List<Short> greenCodes, List<Short> blueCodes) {
    StringBuilder stringBuilder = new StringBuilder();
    appendHex(stringBuilder, prefix0);
    appendHex(stringBuilder, prefix1);
    appendHex(stringBuilder, prefix2);
    appendAll(stringBuilder, redCodes);
    appendAll(stringBuilder, greenCodes);
    appendAll(stringBuilder, blueCodes);
    // Starts are word indices in the concatenated data; with 20 red words, green starts at 23,
    // written "17".
    int secondStart = redCodes.size() + firstStart;
    int thirdStart = greenCodes.size() + secondStart;
    String firstHex = Integer.toHexString(firstStart);
    String secondHex = Integer.toHexString(secondStart);
    String thirdHex = Integer.toHexString(thirdStart);
    // Single hex digits are padded to two; a start above 255 yields three digits, which
    // checkProgram rejects.
    String start0 = (firstHex.length() == 1) ? ("0" + firstHex) : firstHex;
    String start1 = (secondHex.length() == 1) ? ("0" + secondHex) : secondHex;
    String start2 = (thirdHex.length() == 1) ? ("0" + thirdHex) : thirdHex;
    return new ProgramData(stringBuilder.toString(), start0, start1, start2);
  }
  
  public static List<Short> encodeHeader(int channel, boolean withColorCommand) {
    List<Short> codes = new ArrayList<>(2);
    codes.add(Short.valueOf(ProgramData.encodeWait(channel)));
    if (withColorCommand)
      codes.add(Short.valueOf(ProgramData.encodeColorCommand(0, 2, 1, 255))); 
    return codes;
  }
  
  /**
   * For value 100, increment is 2 and iterations is 50; for any value from 1 to 255, iterations
   * stays at or below 63, so the loop count iterations-1 fits 0–63. stepDuration simplifies to
   * duration/count minus 2·fineStep minus unitStep; at 1000 ms, duration 5000 and count 50 give
   * 67, encoded as 64, for a total of 3200.
   */
  public Segment encodeRun(int type, int value, int duration, int offset) {
    if (value == 0)
      return encodeLevel(duration, offset); 
    int increment = value / 64 + 1;
    int iterations = value / increment;
    double count = iterations;
    double fineStep = this.fineStep;
    double stepDuration = (duration - (count * fineStep + this.unitStep * count) - fineStep * count) / count;
    List<Short> codes = new ArrayList<>(12);
    if (type == 0) {
      codes.add(Short.valueOf(ProgramData.encodeEffectA(0, 0)));
      codes.add(Short.valueOf(ProgramData.encodeEffectB(0, increment)));
    } else {
      codes.add(Short.valueOf(ProgramData.encodeEffectA(0, iterations * increment)));
      codes.add(Short.valueOf(ProgramData.encodeEffectC(0, increment)));
    } 
    codes.add(Short.valueOf(ProgramData.encodeRepeat(0)));
    // The level words start after the three words above, so an inner coarse loop targets its own
    // first word.
    Segment segment = encodeLevel(stepDuration, codes.size() + offset);
    codes.addAll(segment.codes);
    if (iterations > 1)
      codes.add(Short.valueOf(ProgramData.encodeLoopStart(iterations - 1, offset + 1))); 
    double total = segment.level * count;
    return new Segment(codes, total);
  }
  
  /**
   * At 1000 ms, a duration of 17000 gives coarseCount 33, which splits into one full loop of 31
   * plus a rest of 2 (16896). The remaining 104 rounds to 7 fine counts, so the method reports
   * 17008 and emits jump(1,31), jump(1,2) and jump(0,7). A duration of 0 or less emits no words.
   */
  public Segment encodeLevel(double duration, int offset) {
    double coarseStep = this.coarseStep;
    int coarseCount = (int)(duration / coarseStep);
    int coarseLoops = coarseCount / 31;
    int coarseRest = coarseCount - coarseLoops * 31;
    double coarseDuration = coarseRest * coarseStep + coarseLoops * this.coarseRange;
    int fineCount = (int)Math.round((duration - coarseDuration) / this.fineStep);
    // The residual is below one coarse step, 32 fine steps, so rounding can reach 32; the cap
    // keeps it within encodeJump's 0–31 field.
    if (fineCount > 31)
      fineCount = 31; 
    double encoded = fineCount * this.fineStep + coarseDuration;
    List<Short> codes = new ArrayList<>();
    if (coarseLoops > 0) {
      codes.add(Short.valueOf(ProgramData.encodeJump(1, 31)));
      // The loop word points at offset, where the full 31-count jump sits, and repeats it
      // coarseLoops-1 more times.
      if (coarseLoops > 1)
        codes.add(Short.valueOf(ProgramData.encodeLoopStart(coarseLoops - 1, offset))); 
    } 
    if (coarseRest > 0)
      codes.add(Short.valueOf(ProgramData.encodeJump(1, coarseRest))); 
    if (fineCount > 0)
      codes.add(Short.valueOf(ProgramData.encodeJump(0, fineCount))); 
    return new Segment(codes, encoded);
  }
  
  private static class Segment {
    public final List<Short> codes;
    
    /**
     * Holds the duration actually encoded, not a brightness.
     */
    public final double level;
    
    Segment(List<Short> codes, double level) {
      this.codes = codes;
      this.level = level;
    }
  }
}
