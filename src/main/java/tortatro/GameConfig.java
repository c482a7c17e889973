/*
 * Holds shared static tables: plain int values named as colors, {low, high} number pairs packed by
 * GameUtil.packBits, and short code arrays for six numbered male and female skin and body
 * variants. Every field is static and only colorPairs is final, so any class can reassign them.
 * Even colorPairs' rows stay writable, because only its reference is fixed.
 */
package tortatro;

public final class GameConfig {

 public static int flashColorA             = 16711680;
 public static int flashColorB             = 255;
 public static int colorCyan               = 10170623;
 public static int colorGray               = 2894883;
 public static int colorGreen              = 3883809;
 /**
  * Same value as colorGray and colorSlate. The three are separate ints, so reassigning one leaves
  * the others unchanged.
  */
 public static int colorSteel              = 2894883;
 public static int colorLightYellow        = 13151570;
 public static int colorBrown              = 1377024;
 public static int colorSlate              = 2894883;
 public static int colorOlive              = 4934475;
 public static int colorIvory              = 13619135;
 public static int colorTeal               = 9346670;
 public static int colorNavy               = 1647394;
 private static int tempValue              = 0;
 /**
  * Each tier packs a {low, high} pair into a zero seed with mode 'i'. The long result is narrowed
  * to int, which keeps only its low 32 bits.
  */
 public static int unitIdTier7             = 
                                      (int)GameUtil.packBits(0L, new int[] {700, 799}, 'i');
 public static int unitIdTier5             = 
                                      (int)GameUtil.packBits(0L, new int[] {500, 599}, 'i');
 public static int unitIdTier1             = 
                                      (int)GameUtil.packBits(0L, new int[] {100, 199}, 'i');
 public static int unitIdTier0             = 
                                      (int)GameUtil.packBits(0L, new int[] {1, 99}, 'i');
 public static int unitIdTier2             = 
                                      (int)GameUtil.packBits(0L, new int[] {200, 299}, 'i');
 public static int unitIdTier9             = 
                                      (int)GameUtil.packBits(0L, new int[] {900, 999}, 'i');
 public static int unitIdTier10            = 
                                      (int)GameUtil.packBits(0L, new int[] {1000, 1299}, 'i');
 /**
  * Across all twelve skin arrays only indexes 0, 5 and 7 vary; indexes 1 to 4 and 6 are always 30,
  * 900, 100, 700 and 200.
  */
 public static short[] maleSkin1           = {11, 30, 900, 100, 700, 1014, 200, 500};
 public static short[] maleSkin2           = {13, 30, 900, 100, 700, 1057, 200, 500};
 public static short[] maleSkin3           = {17, 30, 900, 100, 700, 1104, 200, 500};
 public static short[] maleSkin4           = {15, 30, 900, 100, 700, 1151, 200, 500};
 public static short[] maleSkin5           = {19, 30, 900, 100, 700, 1250, 200, 500};
 public static short[] maleSkin6           = {21, 30, 900, 100, 700, 1202, 200, 500};
 /**
  * Each female skin matches the male skin of the same number except at two indexes. Index 0 is the
  * male code plus one (11 becomes 12), and index 7 is 501 instead of 500.
  */
 public static short[] femaleSkin1         = {12, 30, 900, 100, 700, 1014, 200, 501};
 public static short[] femaleSkin2         = {14, 30, 900, 100, 700, 1057, 200, 501};
 public static short[] femaleSkin3         = {18, 30, 900, 100, 700, 1104, 200, 501};
 public static short[] femaleSkin4         = {16, 30, 900, 100, 700, 1151, 200, 501};
 public static short[] femaleSkin5         = {20, 30, 900, 100, 700, 1250, 200, 501};
 public static short[] femaleSkin6         = {22, 30, 900, 100, 700, 1202, 200, 501};
 /**
  * Index 0 of each body array repeats index 0 of the skin array with the same sex and number, for
  * example 11 in both maleSkin1 and maleBody1.
  */
 public static short[] maleBody1            = 
                                     {11, 30, 901, 100, 708, 1017, 200, 511};
 public static short[] maleBody2            = 
                                     {13, 30, 910, 111, 703, 1058, 200, 512};
 public static short[] maleBody3            = 
                                     {17, 30, 908, 118, 709, 1109, 200, 516};
 public static short[] maleBody4            = 
                                     {15, 30, 901, 123, 704, 1150, 200, 511};
 public static short[] maleBody5            = 
                                     {19, 30, 915, 119, 707, 1253, 200, 531};
 public static short[] maleBody6            = 
                                     {21, 30, 913, 120, 706, 1202, 200, 528};
 /**
  * Female and male bodies of the same number share indexes 2, 4 and 7, for example 901, 708 and
  * 511 for variant 1, but differ at index 3 in every pair.
  */
 public static short[] femaleBody1          = 
                                     {12, 30, 901, 122, 708, 1017, 200, 511};
 public static short[] femaleBody2          = 
                                     {14, 30, 910, 121, 703, 1058, 200, 512};
 public static short[] femaleBody3          = 
                                     {18, 30, 908, 121, 709, 1109, 200, 516};
 public static short[] femaleBody4          = 
                                     {16, 30, 901, 122, 704, 1150, 200, 511};
 public static short[] femaleBody5          = 
                                     {20, 30, 915, 122, 707, 1253, 200, 531};
 public static short[] femaleBody6          = 
                                     {22, 30, 913, 121, 706, 1203, 200, 528};
 /**
  * The rows have two and three entries, so readers must use each row's own length.
  */
 public static final int[][] colorPairs     = 
                                     {{13151570,1377024}, {13151570,1377024,13151570}};

}
