/*
 * Rolls a random armor or weapon for a dungeon level and sets its name, portrait and bonus.
 * generate picks rank and bonus from kind and level, then passes them to setArmor or setWeapon,
 * which can also be called directly.
 */
package game;

public class Equipment {

	public byte portrait;
	public int tileX;
	public String name;
	public int tileY;
	public int kind;
	public int bonus;// include bonus and armor rank
	public Equipment nextItem;
	

	public void generate(int level) {

		if (kind == 10) {
			// armor
			int rank = GameTables.randomRange((2 * level + 25) / 50, 1 + (20 + 3 * level) / 50);
			int bonus = GameTables.random(4 + rank) + rank;
			if (bonus < 0) bonus = 0;
			int maxBonus = (50 + 9 * level) / 50;
			if (bonus > maxBonus) bonus = maxBonus;
			setArmor(rank, bonus);
		} else if (kind >= 11 && kind <= 13) {
			// weapon
			if (kind == 13 && level < 25) {
				kind = 11 + GameTables.random(2);
			}
			int rank = kind - 11;
			int bonus = 3 + rank;
			bonus = GameTables.random(bonus) + rank / 2;
			// 5 * level is computed before the division, so the cap is 1 at level 0 and 6 at level
			// 50.
			int maxBonus = 1 + 5 * level / 50;
			if (bonus > maxBonus) bonus = maxBonus;
			setWeapon(rank, bonus);
		}
	}

	public void setArmor(int rank, int bonus) {
		// Armor packs the rank above the low 8 bits, e.g. rank 2 with bonus 3 stores 515.
		this.bonus = (rank << 8) + bonus;
		if (rank == 0) {
			name = "Leather Armor";
		} else if (rank == 1) {
			name = "Scale Armor";
		} else if (rank == 2) {
			name = "Chain Armor";
		} else {
			name = "Plate Armor";
		}
		if (bonus > 0) {
			name = name + " +" + bonus;
		}
		portrait = 21;
	}

	public void setWeapon(int rank,	int bonus) {
		// Weapons store only the bonus; the rank is kept in kind and portrait.
		this.bonus = bonus;
		if (rank == 0) {
			name = "Mace";
		} else if (rank == 1) {
			name = "Axe";
		} else {
			name = "Sword";
		}
		if (bonus > 0) {
			name = name + " +" + bonus;
		}
		portrait = (byte) (22 + rank);
	}

}
