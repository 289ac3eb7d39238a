// Stand-in for Minecraft 1.21.10's ItemModelResolver (intermediary class_10442): not the real thing.
package net.minecraft;

public class class_10442 {
    /**
     * The context and entity are ignored and only the stack is recorded. The game chooses the item
     * model from both.
     */
    public void method_65597(class_10444 state, class_1799 stack, class_811 context, class_1309 entity) { state.set(stack); }

    public void method_65595(class_10444 state, class_1799 stack, class_811 context, class_1297 entity) { state.set(stack); }
}
