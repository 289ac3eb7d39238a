// Stand-in for Brigadier's CommandSyntaxException: not the real thing.
package com.mojang.brigadier.exceptions;

/** A parse or dispatch failure at a cursor position in the input line. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** Brigadier's form: "MESSAGE at position N: ...CONTEXT<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null) return super.getMessage();
        // Brigadier skips the context for a negative cursor and clamps one past the end, where
        // substring throws here.
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": "
                + (from > 0 ? "..." : "") + input.substring(from, cursor) + "<--[HERE]";
    }
}
