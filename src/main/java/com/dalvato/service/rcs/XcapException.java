package com.dalvato.service.rcs;

/**
 * Checked exception through which XcapClient reports any send failure, keeping the underlying
 * exception as cause.
 */
public class XcapException extends Exception
{
	/**
     * Standard <code>serialVersionUID</code> for this class.
     */
    private static final long serialVersionUID = 8040703520546702320L;
	
	/**
	 * No argument constructor.
	 */
	public XcapException()
	{
		super();
	}

	/**
	 * Constructor taking an encapsulated throwable as argument.
	 * 
	 * @param a_Throwable The encapsulated throwable.
	 */
	public XcapException(final Throwable a_Throwable)
	{
		super(a_Throwable);
	}

	/**
	 * Constructor taking a descriptive message as argument.
	 * 
	 * @param a_Message The message.
	 */
	public XcapException(final String a_Message)
	{
		super(a_Message);
	}
	
	/**
	 * Constructor taking a descriptive message and an encapsulated throwable
	 * as arguments.
	 * 
	 * @param a_Message The message.
	 * @param a_Throwable The encapsulated throwable.
	 */
	public XcapException(final String a_Message, final Throwable a_Throwable)
	{
		super(a_Message, a_Throwable);
	}
}
