package com.tibco.devtools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class CommandTest {

    public static class PairCommand extends Command {
        String name;
        int count;
        public PairCommand(LogWrapper logger) { super(logger); }
        public void setPair(String name, int count) { this.name = name; this.count = count; }
        public void setDay(LocalDate day) { }
        public void setAmount(BigDecimal amount) { }
        public void execute() { }
    }

    static PairCommand configure(String... args) {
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

    @Test
    void faultNamesWhatIsWrongWithTheOption() {
        assertEquals("unsupported argument type java.time.LocalDate for option \"-day\"",
                     assertThrows(Fault.class, () -> configure("-day", "2020-01-01")).getMessage());
        assertEquals("invalid argument \"x\" to option \"-amount\"",
                     assertThrows(Fault.class, () -> configure("-amount", "x")).getMessage());
    }
}
