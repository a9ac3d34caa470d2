// Stand-in for Brigadier's ParsedArgument (stubs/): a parsed value and where it was read.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {

    private final StringRange range;
    private final T result;

    public ParsedArgument(StringRange range, T result) {
        this.range = range;
        this.result = result;
    }

    /**
     * No getRange here, unlike Brigadier.
     */
    public T getResult() { return result; }
}
