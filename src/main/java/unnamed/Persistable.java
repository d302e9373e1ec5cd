/*
 * Contract for objects that can clear their state and write or read it through data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable
{
  void reset();
  void writeState(DataOutputStream out) throws IOException;
  void readState(DataInputStream in) throws IOException;
}
