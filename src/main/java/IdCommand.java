/**
 * Entry of a menu drawn by MenuRenderer. Menus keep their entries ordered by order.
 */
public final class IdCommand {
	public String label;
	public int order;

	public IdCommand(String label, int order) {
		this.label = label;
		this.order = order;
	}
}
