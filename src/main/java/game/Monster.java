package game;

public final class Monster
{
	public int posX;
	public int posY;
	public byte portrait;
	public byte facing;
	public int maxHp;
	public int hp;
	public byte strength;
	public byte dexterity;
	public byte constitution;
	public byte weaponEnchant;
	public byte armorEnchant;
	public int exp;
	public byte kind;
	public byte stunChance;
	public byte lingerChance;
	public Monster nextMonster;
	public static final byte[] statTable = {24, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 6, 1, 3, 2, 4, 2, 0, 0, -5, 12, 0, 0, 20, 3, 5, 3, 5, 7, 1, 0, 15, 30, 0, 0, 32, 7, 6, 6, 6, 30, 3, 1, 21, 35, 0, 0, 10, 3, 5, 3, 7, 9, 1, 0, 3, 22, 35, 0, 15, 4, 5, 4, 8, 12, 0, 0, 9, 24, 5, 0, 20, 5, 8, 8, 9, 18, 2, 0, 28, 45, 0, 0, 18, 3, 3, 3, 10, 8, 1, 0, 5, 20, 10, 0, 32, 12, 4, 8, 11, 20, 2, 3, 30, 42, 20, 0, 60, 8, 7, 7, 12, 118, 7, 6, 41, 60, 50, 50, 26, 5, 5, 4, 13, 15, 3, 0, 9, 31, 0, 0, 10, 2, 3, 3, 14, 4, 0, 0, 2, 15, 5, 0, 20, 6, 2, 10, 15, 25, 0, 5, 24, 50, 2, 80, 50, 8, 8, 8, 16, 103, 8, 5, 36, 55, 0, 0, 60, 7, 8, 4, 17, 80, 6, 2, 38, 60, 2, 5, 70, 8, 4, 6, 18, 60, 8, 1, 26, 42, 0, 0, 40, 4, 3, 4, 90, 20, 2, 1, 10, 10, 20, 50, 55, 8, 5, 8, 91, 40, 3, 2, 20, 20, 0, 0, 60, 9, 7, 7, 92, 100, 4, 3, 30, 30, 20, 0, 65, 9, 8, 9, 93, 126, 5, 4, 40, 40, 50, 90, 80, 10, 10, 10, 94, 127, 8, 8, 50, 50, 80, 80};
	public int pathTimer;
	public int targetX;
	public int targetY;
	public boolean canSee;

	public Monster()
	{
	}

	public void setLevel(int playerLevel)
	{
        // Each portrait owns 12 consecutive bytes in statTable, so the row starts at portrait * 12; offset
        // 9 is never read here.
        kind = statTable[portrait * 12 + 4];
        final byte unitLevel = statTable[portrait * 12 + 8];
        if (kind == 99) {
            // A kind of 99 ignores both levels and just doubles the base value.
            hp = statTable[portrait * 12] * 2;
        }
        else {
            // Each level of difference shifts hp by 2% of base, truncated: base 20, player 10,
            // unit 5 gives 20 * 55 / 50 = 22.
            hp = statTable[portrait * 12] * (playerLevel - unitLevel + 50) / 50;
        }
        maxHp = hp;
        strength = statTable[portrait * 12 + 1];
        dexterity = statTable[portrait * 12 + 2];
        constitution = statTable[portrait * 12 + 3];
        // compact exp encoding: up to 100 in steps of 5, up to 122 in hundreds, above in steps of 500
        exp = (statTable[portrait * 12 + 5] & 0xFF);
        // Raw 20 gives 100, raw 110 gives 1100, raw 130 gives 4000.
        if (exp > 100) {
            if (exp > 122) {
                exp = 500 * (exp - 122);
            }
            else {
                exp = (exp - 99) * 100;
            }
        }
        else {
            exp *= 5;
        }
        // Each pass compounds 10% with truncation; neither loop runs when its bound is 1 or less.
        for (int i = 1; i < unitLevel; ++i) {
            exp = exp * 110 / 100;
        }
        for (int i = 1; i < playerLevel - unitLevel; ++i) {
            exp = exp * 110 / 100;
        }
        // Rounds down to a multiple of 5, e.g. 121 becomes 120.
        exp = exp / 5 * 5;
        armorEnchant = statTable[portrait * 12 + 6];
        weaponEnchant = statTable[portrait * 12 + 7];
        stunChance = statTable[portrait * 12 + 10];
        lingerChance = statTable[portrait * 12 + 11];
        pathTimer = 0;
    }
}
