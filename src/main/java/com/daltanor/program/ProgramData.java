/*
 * Holds a finished program as a hex data string plus three hex start indices, checks such
 * programs, and supplies the 16-bit word encoders ProgramBuilder uses. Each encoder ORs fixed
 * opcode bits with shifted operand fields. Operand ranges are checked only by assert, which runs
 * only when assertions are enabled.
 */
package com.daltanor.program;

public class ProgramData {
  public final String data;
  
  public final String start0;
  
  public final String start1;
  
  public final String start2;
  
  public ProgramData(String data, String start0, String start1, String start2) {
    this.data = data;
    this.start0 = start0;
    this.start1 = start1;
    this.start2 = start2;
  }
  
  /**
   * The array order is data, then start0, start1 and start2.
   */
  public static void checkProgram(String[] strings) {
    if (strings.length != 4)
      throw new IllegalArgumentException("Program strings must be 4 Strings (data and 3 starts)"); 
    checkProgram(new ProgramData(strings[0], strings[1], strings[2], strings[3]));
  }
  
  public static void checkProgram(ProgramData program) {
    // 384 characters is 96 four-digit words; an empty data string passes every check.
    if (program.data.length() > 384)
      throw new IllegalArgumentException("Program data longer than max length"); 
    if (!program.data.matches("[A-F0-9a-f]*"))
      throw new IllegalArgumentException("Program data must be in hex format"); 
    String[] starts = { program.start0, program.start1, program.start2 };
    for (String start : starts) {
      // Empty starts pass, and one- or two-digit starts are both accepted.
      if (!start.matches("[A-F0-9a-f]*"))
        throw new IllegalArgumentException("Program start must be in hex format"); 
      if (start.length() > 2)
        throw new IllegalArgumentException("Program start must be 2 characters"); 
    } 
  }
  
  public String getData() {
    return this.data;
  }
  
  public String[] getStarts() {
    // A new array is returned on every call, so changing it does not affect this object.
    return new String[] { this.start0, this.start1, this.start2 };
  }
  
  // Rounds each color channel down to a multiple of 4
  static int quantizeColor(int color) {
    int redGreen = ((color & 0xFF0000) >> 16) / 4 * 4 << 16 | ((color & 0xFF00) >> 8) / 4 * 4 << 8;
    return (color & 0xFF) / 4 * 4 | redGreen;
  }
  
  public static short encodeWait(int channel) {
    assert channel >= 0 && channel <= 95;
    // Channel 2 gives 0x9C02.
    return (short)(channel | 0x9C00);
  }
  
  public static short encodeColorCommand(int highBit, int field, int flag, int value) {
    assert highBit == 0 || highBit == 1;
    assert field >= 0 && field <= 31;
    assert flag == 0 || flag == 1;
    assert value >= 0 && value <= 255;
    // ProgramBuilder's header call (0, 2, 1, 255) gives 0x05FF.
    return (short)(highBit << 14 | field << 9 | flag << 8 | value);
  }
  
  public static short encodeRepeat(int mode) {
    assert mode >= 0 && mode <= 3;
    return (short)(mode | 0x8460);
  }
  
  public static short encodeJump(int coarse, int count) {
    assert coarse == 1 || coarse == 0;
    assert count >= 0 && count <= 31;
    // jump(1,31) gives 0x7E00, and jump(0,7) gives 0x0E00.
    return (short)(coarse << 14 | count << 9);
  }
  
  public static short encodeLoopStart(int count, int target) {
    assert count >= 0 && count <= 63;
    assert target >= 0 && target <= 95;
    // The count occupies bits 7–12 (at most 0x1F80) and the target the low 7 bits, so neither
    // overlaps the opcode bits; (0, 2) gives 0xA002.
    return (short)(count << 7 | 0xA000 | target);
  }
  
  public static short encodeEffectA(int bank, int value) {
    assert bank >= 0 && bank <= 2;
    assert value >= 0 && value <= 255;
    // Bank 2 sets bit 11 (0x0800), and the value takes the low byte.
    return (short)(bank << 10 | 0x9000 | value);
  }
  
  public static short encodeEffectB(int bank, int value) {
    assert bank >= 0 && bank <= 2;
    assert value >= 0 && value <= 255;
    return (short)(bank << 10 | 0x9100 | value);
  }
  
  public static short encodeEffectC(int bank, int value) {
    assert bank >= 0 && bank <= 2;
    assert value >= 0 && value <= 255;
    return (short)(bank << 10 | 0x9200 | value);
  }
  
  public static short encodeEnd(int value) {
    // There is no range check; 12 gives 0xE00C and 128 gives 0xE080.
    return (short)(value | 0xE000);
  }
}
