/*
 * Checks that Command.configure hands an option's following arguments to a setter with several
 * parameters, converting each to its parameter's type: "-pair a 2" gives the String "a" and the
 * int 2.
 */
package com.tibco.devtools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class CommandTest {

    public static class PairCommand extends Command {
        String name;
        int count;
        public PairCommand(LogWrapper logger) { super(logger); }
        public void setPair(String name, int count) { this.name = name; this.count = count; }
        public void execute() { }
    }

    static PairCommand configure(String... args) {
        // A JDK proxy whose every method returns null, so the void logger calls do nothing.
        PairCommand c = new PairCommand((LogWrapper) Proxy.newProxyInstance(
            LogWrapper.class.getClassLoader(), new Class<?>[]{LogWrapper.class}, (proxy, m, a) -> null));
        c.configure(new Arguments(args));
        return c;
    }

    @Test
    void eachOptionValueTakesItsOwnParameterType() {
        PairCommand c = configure("-pair", "a", "2");
        assertEquals("a", c.name);
        assertEquals(2, c.count);
    }
}
