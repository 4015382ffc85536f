/*
 * A checked exception for registry operations, with an optional detail message.
 */
package util;

public class RegistryException extends Exception
{
    public RegistryException()
    {
        super();
    }

    public RegistryException(String detail)
    {
        super(detail);
    }
}
