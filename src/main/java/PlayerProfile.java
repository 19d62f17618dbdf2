import java.util.Hashtable;

/**
 * The player's pet: its money, its hunger and happiness (percent), and the items the player owns.
 */
public final class PlayerProfile {

	private int money = 0;
	private int hunger = 50;
	private int happiness = 50;

	// item name to Integer count; nothing sells items yet, so it starts empty
	Hashtable items = new Hashtable();

	public final int getMoney() {
		return money;
	}

	public final int getHunger() {
		return hunger;
	}

	public final int getHappiness() {
		return happiness;
	}

	public final void addMoney(int amount) {
		money += amount;
	}

	public final void feed(int percent) {
		// Eating lowers hunger by the percent eaten and raises happiness by half of it, within 0..100.
		hunger = Math.max(0, hunger - percent);
		// Integer division, so feeding 5 raises happiness by 2. From 50 and 50, feed(60) leaves
		// hunger 0 and happiness 80.
		happiness = Math.min(100, happiness + percent / 2);
	}

	public final int getItemCount(String name) {
		Integer count = (Integer) items.get(name);
		// An item never added counts as zero.
		return count == null ? 0 : count.intValue();
	}
}
