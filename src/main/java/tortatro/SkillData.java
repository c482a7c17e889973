/*
 * Stores one skill's numbers, texts and flags as public fields with no logic, so reads and writes
 * go straight to the fields.
 */
package tortatro;

/**
 * Plain data record for one skill; quality starts at 0.
 */
public final class SkillData
{
  public int id;
  public byte type;
  public byte level;
  public String title;
  public boolean enabled;
  public short minValue;
  public short maxValue;
  public short power;
  public short range;
  public short cooldown;
  public int cost;
  public int price;
  public int score;
  public short slot;
  public String description;
  public byte rarity;
  public byte quality = 0;
  public byte stack;
}
