/*
 * Holds the local player's numeric stats as public fields. Helpers cap the rank, read armor from
 * an unsigned byte and add to experience and money.
 */
package unnamed;

public final class PlayerStats {
   public byte sideId = 1;
   public byte sideGroup = 2;
   public byte level;
   public short armor;
   public byte rank;
   public short attack;
   public short defense;
   public short agility;
   public short luck;
   public short strength;
   public short endurance;
   public short intellect;
   public short charisma;
   public short wisdom;
   public short maxHealth;
   public short maxMana;
   public short maxStamina;
   public short regen;
   public short bonus;
   public byte hunger;
   public byte thirst;
   public int money;
   public int exp;
   public int totalScore;
   public short maxHp;
   public short maxMp;
   public short hp;
   public short spirit;
   public int energy;
   public short guard;
   public short accuracy;
   public short dodge;
   public short magicDefense;
   public short physicalResist;
   public short magicResist;
   public short hpPerHit;
   public short mpPerHit;
   public byte gender;
   public int reputation;
   public byte loginStep;
   public short skillPoints;


   /**
    * Ranks above 5 are reported as 5; the stored rank is left unchanged.
    */
   public final byte getRank() {
      return this.rank > 5 ? 5 : this.rank;
   }

   // stores the byte as an unsigned value
   public final void setArmor(byte value) {
      int unsigned = value;
      if (value < 0) {
         // Example: byte -56 becomes 200, while values 0 to 127 keep their value.
         unsigned = value + 256;
      }

      this.armor = (short)unsigned;
   }

   public final void addExp(int gains) {
      exp += gains;
   }

   /**
    * Adds experience and gold in one call; negative amounts subtract.
    */
   public final void addExperienceAndGold(int experienceGain, int goldGain) {
      this.exp += experienceGain;
      this.money += goldGain;
   }

   public final void addMoney(int amount) {
      this.money += amount;
   }
}
