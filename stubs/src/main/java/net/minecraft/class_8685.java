// Stand-in for Minecraft 1.21.10's PlayerSkin (intermediary class_8685): not the real thing; body texture and model only.
package net.minecraft;

/** comp_1626 = body, a client asset whose comp_3627 is its texture path; comp_1629 = model. */
public record class_8685(Texture comp_1626, Model comp_1629) {
    /** Stands in for ClientAsset.Texture. */
    public record Texture(class_2960 comp_3627) {}

    /** Stands in for the player model type (plain names). */
    public enum Model { SLIM, WIDE }
}
