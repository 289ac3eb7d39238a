// Stand-in for Xaero's World Map IRightClickableElement: not the real thing (a marker for the menu's target).
package xaero.map.gui;

public interface IRightClickableElement {
}
