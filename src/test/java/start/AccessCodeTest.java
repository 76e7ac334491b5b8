package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.sisglobalforum20197935.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


public class AccessCodeTest extends AppTest {

    @Test
    public void anAccessCodeOpensItsEvent() throws Exception {
        Host host = new Host();
        host.open(new Intent(RuntimeEnvironment.getApplication(), LoopdAccessCodeActivity.class));
        host.settle();
        Activity entry = host.stack.peek();
        ((EditText) entry.findViewById(R.id.access_code_input)).setText("SIS2019");
        entry.findViewById(R.id.access_code_ok).performClick();
        host.settle();
        // the event timeline shows the code's event as a card, which opens the event
        host.tap("SIS Global Forum 2019");
        host.settle();
        assertEquals("100", EventManager.getInstance().getEventId());
        Activity screen = host.stack.peek();
        assertTrue(screen.getClass().getName(), NetworkState.isLauncherClass(screen.getClass()));
    }
}
