// Stand-in for Minecraft 1.21.10's MultiPlayerGameMode, the interaction manager (intermediary class_636): not the real thing.
package net.minecraft;

public class class_636 {
    public int attacks, uses;      // how often the mod attacked and used an item
    public class_1297 lastAttacked;

    // attack(player, target): no server, so only counted
    public void method_2918(class_1657 player, class_1297 target) {
        // The attack is only counted here; vanilla also sends it to the server and has the player
        // strike the target.
        attacks++;
        lastAttacked = target;
    }

    // useItem(player, hand): counted; a consumable stack in that hand (food, drink) starts being used
    public void method_2919(class_1657 player, class_1268 hand) {
        uses++;
        class_1799 stack = hand == class_1268.field_5808 ? player.method_6047() : player.method_6079();
        if (stack.method_58694(class_9334.field_53964) != null) player.method_6019(hand);
    }
}
