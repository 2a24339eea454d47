/*
 * Gives direct access to a ByteArrayOutputStream's backing array and filled length, which
 * toByteArray would copy instead.
 */
import java.io.ByteArrayOutputStream;

public final class ByteArrayBuffer extends ByteArrayOutputStream
{
	public ByteArrayBuffer(int size)
	{
		super(size);
	}
	public byte[] getBuffer()
	{
		return buf;
	}
	public int getCount()
	{
		return count;
	}
}
