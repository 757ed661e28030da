/*
 * Holds one player's current interaction with a chest shop: which shop it is, whether they are
 * buying or selling, and how many items each trade uses. A new session starts in BUY mode with
 * quantity 1.
 */
package eu.fenvilix.mrultimateshop.chestshop;

public class ChestShopSession {

    public enum Mode {
        BUY, SELL
    }

    private ChestShop shop;
    private Mode mode;
    private int quantity;

    public ChestShopSession(ChestShop shop) {
        this.shop = shop;
        this.mode = Mode.BUY;
        this.quantity = 1;
    }

    public ChestShop getShop() {
        return shop;
    }

    public void setShop(ChestShop s) {
        this.shop = s;
    }

    public Mode getMode() {
        return mode;
    }

    public void toggleMode() {
        this.mode = (mode == Mode.BUY) ? Mode.SELL : Mode.BUY;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int q) {
        // Zero and negative values are raised to 1, so the quantity is always at least 1.
        if (q < 1) {
            q = 1;
        }
        this.quantity = q;
    }
}
