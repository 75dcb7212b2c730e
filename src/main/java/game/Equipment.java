package game;

public class Equipment {

	public byte typeCode;
	public int tile;
	public String name;
	public int tileY;
	public int tier;
	public int bonus;// include bonus and armor rank
	public Equipment backup;
	

	/**
	 * Tier 10 rolls armor and 11 to 13 roll weapons; any other tier is left unchanged. Both
	 * bonuses are capped by level: the armor cap is 1 at level 0 and 10 at level 50.
	 */
	public void generate(int level) {

		if (tier == 10) {
			// armor
			int rank = GameTables.randomRange((2 * level + 25) / 50, 1 + (20 + 3 * level) / 50);
			int bonus = GameTables.random(4 + rank) + rank;
			if (bonus < 0) bonus = 0;
			int maxBonus = (50 + 9 * level) / 50;
			if (bonus > maxBonus) bonus = maxBonus;
			setArmor(rank, bonus);
		} else if (tier >= 11 && tier <= 13) {
			// weapon
			if (tier == 13 && level < 25) {
				// Sword (tier 13) needs level 25; below that the tier is re-rolled to a lower one.
				tier = 11 + GameTables.random(2);
			}
			int rank = tier - 11;
			int bonus = 3 + rank;
			bonus = GameTables.random(bonus) + rank / 2;
			int maxBonus = 1 + 5 * level / 50;
			if (bonus > maxBonus) bonus = maxBonus;
			setWeapon(rank, bonus);
		}
	}

	public void setArmor(int rank, int bonus) {
		// Rank sits above the low byte, so a bonus must stay under 256 to decode cleanly.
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
		typeCode = 21;
	}

	public void setWeapon(int rank,	int bonus) {
		// Weapons store only the bonus; the rank is kept in tier and typeCode.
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
		typeCode = (byte) (22 + rank);
	}

}
