// Stand-in for org.apache.james.mime4j.CloseShieldInputStream of the old mime4j copy bundled with
// the Android mail app (served mime4j versions have no such class at this name): hands on to
// commons-io's CloseShieldInputStream, which keeps close() from reaching the wrapped stream.
package org.apache.james.mime4j;

import java.io.InputStream;

public class CloseShieldInputStream extends org.apache.commons.io.input.CloseShieldInputStream {
    public CloseShieldInputStream(InputStream is) {
        super(is);
    }
}
