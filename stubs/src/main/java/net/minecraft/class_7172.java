// Stand-in for Minecraft 1.21.10's OptionInstance (intermediary class_7172): not the real thing.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }
    /**
     * This stores the value with no validation or change callback, unlike vanilla
     * OptionInstance.set.
     */
    public void method_41748(T value) { this.value = value; }
}
