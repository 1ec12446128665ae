/*
 * Abstract base class whose only member is a public no-argument constructor.
 */
import java.io.ByteArrayOutputStream;

public abstract class StreamBase {

  public StreamBase() {
    new ByteArrayOutputStream();
  }
}
