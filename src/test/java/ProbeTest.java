import org.junit.Test;
public class ProbeTest {
    public static class TestMidlet extends AppMidlet {}
    @Test public void boots() throws Exception {
        long t = System.currentTimeMillis();
        GameHarness.startHost("ProbeTest$TestMidlet");
        GameHarness.waitFor(() -> GameCanvas.getInstance() != null && GameCanvas.getInstance().mode == 1, 20000);
        System.out.println("booted in " + (System.currentTimeMillis() - t));
    }
}
