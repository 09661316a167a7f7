package zalteren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dscript.DScriptModule;

class ModbusTCPConnectionTest {

    private final DScriptModule module = new DScriptModule("127.0.0.1", 1502);
    private final ModbusTCPConnection connection = new ModbusTCPConnection("127.0.0.1", 1502, 1, 2);

    ModbusTCPConnectionTest() throws IOException {
    }

    @AfterEach
    void close() throws Exception {
        module.close();
    }

    @Test
    void writtenCoilReadsBackAndInputsReadTheModule() throws IOException {
        connection.writeCoil(2, true);
        assertArrayEquals(new boolean[] {false, false, true, false}, connection.readCoils(0, 4));
        module.setInput(9, true);
        // Ten inputs take two reply bytes; input 9 is bit 1 of the second byte, reached by toBits
        // at pdu[2 + 9 / 8].
        assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, false, false, true},
                connection.readDiscreteInputs(0, 10));
    }

    @Test
    void exceptionReplyAndLostModuleBecomeIOException() throws Exception {
        // Addresses 30 to 37 run past the module's 32 coils (30 + 8 > 32), so it replies with
        // exception code 2.
        IOException exception = assertThrows(IOException.class, () -> connection.readCoils(30, 8));
        assertTrue(exception.getMessage().contains("exception 2"));
        module.close();
        assertThrows(IOException.class, () -> connection.readDiscreteInputs(0, 4));
    }
}
