// Stand-in for Minecraft 1.20.1's TradeOffer (intermediary class_1914): the members Tradery calls.
package net.minecraft;

public class class_1914 {
    private final class_1799 firstBuyItem;
    private final class_1799 secondBuyItem;
    private final class_1799 sellItem;
    private int uses;
    private final int maxUses;
    private boolean rewardingPlayerExperience = true;
    private int specialPrice;
    private int demandBonus;
    private float priceMultiplier;
    private int merchantExperience = 1;

    public class_1914(class_2487 nbt) {
        this.firstBuyItem = class_1799.method_7915(nbt.method_10562("buy"));
        this.secondBuyItem = class_1799.method_7915(nbt.method_10562("buyB"));
        this.sellItem = class_1799.method_7915(nbt.method_10562("sell"));
        this.uses = nbt.method_10550("uses");
        this.maxUses = nbt.method_10573("maxUses", 99) ? nbt.method_10550("maxUses") : 4;
        if (nbt.method_10573("rewardExp", 1)) this.rewardingPlayerExperience = nbt.method_10577("rewardExp");
        if (nbt.method_10573("xp", 3)) this.merchantExperience = nbt.method_10550("xp");
        if (nbt.method_10573("priceMultiplier", 5)) this.priceMultiplier = nbt.method_10583("priceMultiplier");
        this.specialPrice = nbt.method_10550("specialPrice");
        this.demandBonus = nbt.method_10550("demand");
    }

    public class_1914(class_1799 firstBuyItem, class_1799 secondBuyItem, class_1799 sellItem, int uses, int maxUses,
                      int merchantExperience, float priceMultiplier) {
        this(firstBuyItem, secondBuyItem, sellItem, uses, maxUses, merchantExperience, priceMultiplier, 0);
    }

    public class_1914(class_1799 firstBuyItem, class_1799 secondBuyItem, class_1799 sellItem, int uses, int maxUses,
                      int merchantExperience, float priceMultiplier, int demandBonus) {
        this.firstBuyItem = firstBuyItem;
        this.secondBuyItem = secondBuyItem;
        this.sellItem = sellItem;
        this.uses = uses;
        this.maxUses = maxUses;
        this.merchantExperience = merchantExperience;
        this.priceMultiplier = priceMultiplier;
        this.demandBonus = demandBonus;
    }

    public class_1799 method_8246() {
        return firstBuyItem;
    }

    public class_1799 method_19272() {
        int count = firstBuyItem.method_7947();
        class_1799 adjusted = firstBuyItem.method_7972();
        int demand = Math.max(0, (int) Math.floor(count * demandBonus * priceMultiplier));
        adjusted.method_7939(Math.max(1, Math.min(count + demand + specialPrice, firstBuyItem.method_7909().method_7882())));
        return adjusted;
    }

    public class_1799 method_8247() {
        return secondBuyItem;
    }

    public class_1799 method_8250() {
        return sellItem;
    }

    public class_1799 method_18019() {
        return sellItem.method_7972();
    }

    public int method_8249() {
        return uses;
    }

    public void method_19275() {
        uses = 0;
    }

    public int method_8248() {
        return maxUses;
    }

    public void method_8244() {
        uses++;
    }

    public int method_21725() {
        return demandBonus;
    }

    public void method_8245(int increment) {
        specialPrice += increment;
    }

    public void method_19276() {
        specialPrice = 0;
    }

    public int method_19277() {
        return specialPrice;
    }

    public void method_19273(int specialPrice) {
        this.specialPrice = specialPrice;
    }

    public float method_19278() {
        return priceMultiplier;
    }

    public int method_19279() {
        return merchantExperience;
    }

    public boolean method_8255() {
        return uses >= maxUses;
    }

    public void method_8254() {
        uses = maxUses;
    }

    public class_2487 method_8251() {
        class_2487 nbt = new class_2487();
        nbt.method_10566("buy", firstBuyItem.method_7953(new class_2487()));
        nbt.method_10566("sell", sellItem.method_7953(new class_2487()));
        nbt.method_10566("buyB", secondBuyItem.method_7953(new class_2487()));
        nbt.method_10569("uses", uses);
        nbt.method_10569("maxUses", maxUses);
        nbt.method_10556("rewardExp", rewardingPlayerExperience);
        nbt.method_10569("xp", merchantExperience);
        nbt.method_10548("priceMultiplier", priceMultiplier);
        nbt.method_10569("specialPrice", specialPrice);
        nbt.method_10569("demand", demandBonus);
        return nbt;
    }
}
