/*
 * Client-side RMI-IIOP stub that forwards each LinkDispatcherRemote call over the ORB, or straight
 * to the servant when the target lives in the same ORB. Each business method follows one pattern.
 * If Util.isLocal is false, it marshals the arguments into a request named after the operation,
 * invokes it and unmarshals the reply. Otherwise, or after a RemarshalException, it gets the
 * servant from _servant_preinvoke, copies the arguments, calls it and copies the result back. The
 * static Class fields cache types that loadClass loads on first use, and every method shares them;
 * failures that surface as RemoteException are rethrown as EJBException, so callers never handle a
 * checked RemoteException.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _LinkDispatcherRemote_Stub extends Stub implements LinkDispatcherRemote, Remote {

	/**
	 * The single repository ID this stub reports to the ORB; _ids returns this same array, not a
	 * copy.
	 */
	private static final String[]	_type_ids						= { "RMI:com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote:0000000000000000" };

	@Override
	public String[] _ids() {
		return _type_ids;
	}

	/**
	 * Class objects for the marshalled value types stay null until the first call that needs them
	 * loads them through loadClass. After that, the same cached objects serve every method and
	 * every stub instance.
	 */
	static Class<?>		stringClass	= null;
	static Class<?>		commAreaClass	= null;
	static Class<?>		commChannelClass	= null;

	/**
	 * Carries a CommChannel in addition to the CommArea. Because link is overloaded, the operation
	 * name encodes the parameter types, and the server must use the identical name to select this
	 * overload.
	 */
	@Override
	public CommArea link(String etpEnvName, String programName, CommArea commArea,
			CommChannel commChannel, boolean newTransaction) {
		// Holds the servant found by the last _servant_preinvoke; the loop below exits only once
		// it is non-null.
		ServantObject so;
		// Each pass tries the remote path first; its failure goes to the caller as EJBException. A
		// RemarshalException or an object that turned local leads to _servant_preinvoke, and a
		// null servant sends the loop round again.
		do {
			try {
				// isLocal is checked again on every pass, so a target that becomes local between
				// passes switches to the direct servant path.
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							// The second argument, true, asks the ORB for a reply, which is needed
							// to read the returned CommArea.
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request(
									"link__CORBA_WStringValue__CORBA_WStringValue__com_welbenex_etp_transaction_link_CommArea__com_welbenex_etp_transaction_link_CommChannel__boolean",
									true);
							// Arguments are written in declaration order, and the receiving side
							// reads them in that same order; reordering these writes would hand
							// each value to the wrong parameter.
							_out_.write_value(etpEnvName, stringClass != null ? stringClass
									: (stringClass = loadClass("java.lang.String")));
							_out_.write_value(programName, stringClass != null ? stringClass
									: (stringClass = loadClass("java.lang.String")));
							_out_.write_value(commArea, commAreaClass != null ? commAreaClass
									: (commAreaClass = loadClass("com.welbenex.etp.transaction.link.CommArea")));
							// write_value takes a Serializable, so a CommChannel implementation
							// that is not Serializable fails here with ClassCastException before
							// anything is sent.
							_out_.write_value((Serializable) commChannel, commChannelClass != null ? commChannelClass
									: (commChannelClass = loadClass("com.welbenex.etp.transaction.link.CommChannel")));
							// The flag is written as a primitive with write_boolean, not as a
							// value type, so it needs no cached class.
							_out_.write_boolean(newTransaction);
							// _invoke sends the request and returns the reply stream, from which
							// the result is read as a value of the cached CommArea class.
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_);
							CommArea commArea2 = (CommArea) _in_
									.read_value(commAreaClass != null ? commAreaClass
											: (commAreaClass = loadClass("com.welbenex.etp.transaction.link.CommArea")));
							return commArea2;
						} catch (ApplicationException ex) {
							// The server raised a user exception, and its reply stream starts with
							// that exception's repository ID. This link declares none, so every ID
							// becomes an UnexpectedException carrying it, which the outer catch
							// wraps in EJBException.
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						// mapSystemException turns the CORBA system exception into a
						// RemoteException, which the enclosing catch then wraps in EJBException.
						throw Util.mapSystemException(ex);
					} finally {
						// Runs on return and on every exception to hand the reply stream back to
						// the ORB; after a RemarshalException, _in_ is still null.
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			// The operation name must match the one used remotely, and the interface class tells
			// the ORB which servant type the call expects.
			so = _servant_preinvoke(
					"link__CORBA_WStringValue__CORBA_WStringValue__com_welbenex_etp_transaction_link_CommArea__com_welbenex_etp_transaction_link_CommChannel__boolean",
					linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
							: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			// Only the two mutable value arguments go through one copyObjects call, which keeps
			// any sharing between them. The strings are immutable and the boolean is a primitive,
			// so both pass as they are.
			Object args[] = new Object[2];
			args[0] = commArea;
			args[1] = commChannel;
			args = Util.copyObjects(args, _orb());
			// The servant sees only the copies, so it cannot alter the caller's CommArea or
			// CommChannel; the result is copied back for the same reason.
			Object ret = ((LinkDispatcherRemote) so.servant).link(etpEnvName, programName, (CommArea) args[0],
					(CommChannel) args[1], newTransaction);
			ret = Util.copyObject(ret, _orb());
			return (CommArea) ret;
		} catch (Throwable ex) {
			try {
				// The servant's exception is copied as well. wrapException then gives a
				// client-side RemoteException, which is thrown and caught at once below, so it
				// leaves as EJBException.
				Object exCopy = Util.copyObject(ex, _orb());
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			// Every exit after a successful _servant_preinvoke must pair it with
			// _servant_postinvoke, which the finally guarantees.
			_servant_postinvoke(so);
		}
	}

	/**
	 * Same flow as the five-argument link, minus the CommChannel; its own operation name selects
	 * this overload on the server.
	 */
	@Override
	public CommArea link(String etpEnvName, String programName, CommArea commArea, boolean newTransaction) {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request(
									"link__CORBA_WStringValue__CORBA_WStringValue__com_welbenex_etp_transaction_link_CommArea__boolean",
									true);
							_out_.write_value(etpEnvName, stringClass != null ? stringClass
									: (stringClass = loadClass("java.lang.String")));
							_out_.write_value(programName, stringClass != null ? stringClass
									: (stringClass = loadClass("java.lang.String")));
							_out_.write_value(commArea, commAreaClass != null ? commAreaClass
									: (commAreaClass = loadClass("com.welbenex.etp.transaction.link.CommArea")));
							_out_.write_boolean(newTransaction);
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out_);
							CommArea commArea2 = (CommArea) _in_
									.read_value(commAreaClass != null ? commAreaClass
											: (commAreaClass = loadClass("com.welbenex.etp.transaction.link.CommArea")));
							return commArea2;
						} catch (ApplicationException ex) {
							// As in the other link, every user-exception ID ends as
							// UnexpectedException and then EJBException.
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke(
					"link__CORBA_WStringValue__CORBA_WStringValue__com_welbenex_etp_transaction_link_CommArea__boolean",
					linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
							: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			// With a single value argument, copyObject is enough, since there is no sharing
			// between arguments to keep.
			Object args = Util.copyObject(commArea, _orb());
			Object ret = ((LinkDispatcherRemote) so.servant).link(etpEnvName, programName, (CommArea) args, newTransaction);
			ret = Util.copyObject(ret, _orb());
			return (CommArea) ret;
		} catch (Throwable ex) {
			try {
				Object exCopy = Util.copyObject(ex, _orb());
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	/**
	 * Cached like the fields above. linkDispatcherRemoteClass is the servant type passed to
	 * _servant_preinvoke, and ejbExceptionClass is the type read back for a server-side
	 * EJBException.
	 */
	static Class<?>		linkDispatcherRemoteClass	= null;
	static Class<?>		ejbExceptionClass	= null;

	/**
	 * Sends a no-argument request with no result. Unlike link, it recognises a server-side
	 * EJBException and rethrows it with its own type.
	 */
	@Override
	public void prepare() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("prepare",
									true);
							// The reply has no body, so the returned stream is not kept and _in_
							// stays null for _releaseReply.
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							// Only this repository ID is decoded into a real exception.
							// EJBException is not a RemoteException, so the outer catch lets it
							// pass unwrapped; any other ID becomes UnexpectedException.
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("prepare", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).prepare();
			return;
		} catch (Throwable ex) {
			try {
				Object exCopy = Util.copyObject(ex, _orb());
				// An EJBException from the local servant is rethrown as its copy, keeping its type
				// instead of being nested inside another EJBException.
				if (exCopy instanceof EJBException)
					throw (EJBException) exCopy;
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	@Override
	public void abort() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("abort", true);
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("abort", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).abort();
			return;
		} catch (Throwable ex) {
			try {
				Object exCopy = Util.copyObject(ex, _orb());
				if (exCopy instanceof EJBException)
					throw (EJBException) exCopy;
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	@Override
	public void commit() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("commit", true);
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("commit", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).commit();
			return;
		} catch (Throwable ex) {
			try {
				Object exCopy = Util.copyObject(ex, _orb());
				if (exCopy instanceof EJBException)
					throw (EJBException) exCopy;
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	@Override
	public void end() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("end", true);
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("end", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).end();
			return;
		} catch (Throwable ex) {
			// Here a failed copy is only printed and leaves exCopy null. The EJBException test
			// then cannot match, and the null goes on to wrapException.
			Object exCopy = null;
			try {
				exCopy = Util.copyObject(ex, _orb());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A copied EJBException leaves unchanged; anything else goes through wrapException and
			// ends as EJBException.
			if (exCopy instanceof EJBException)
				throw (EJBException) exCopy;
			try {
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	@Override
	public void rollback() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("rollback",
									true);
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("rollback", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).rollback();
			return;
		} catch (Throwable ex) {
			Object exCopy = null;
			try {
				exCopy = Util.copyObject(ex, _orb());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (exCopy instanceof EJBException)
				throw (EJBException) exCopy;
			try {
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	@Override
	public void abend() throws EJBException {
		ServantObject so;
		do {
			try {
				if (!Util.isLocal(this)) {
					org.omg.CORBA_2_3.portable.InputStream _in_ = null;
					try {
						try {
							final org.omg.CORBA_2_3.portable.OutputStream _out_ = (org.omg.CORBA_2_3.portable.OutputStream) _request("abend",
									true);
							_invoke(_out_);
							return;
						} catch (ApplicationException ex) {
							_in_ = (org.omg.CORBA_2_3.portable.InputStream) ex.getInputStream();
							String _id = _in_.read_string();
							if (_id.equals("IDL:javax/ejb/EJBEx:1.0"))
								throw (EJBException) _in_.read_value(ejbExceptionClass != null ? ejbExceptionClass
										: (ejbExceptionClass = loadClass("javax.ejb.EJBException")));
							else
								throw new UnexpectedException(_id);
						} catch (RemarshalException ex) {
							// falls through to the servant lookup below
						}
					} catch (SystemException ex) {
						throw Util.mapSystemException(ex);
					} finally {
						_releaseReply(_in_);
					}
				}
			} catch (RemoteException e) {
				throw new EJBException(e);
			}
			so = _servant_preinvoke("abend", linkDispatcherRemoteClass != null ? linkDispatcherRemoteClass
					: (linkDispatcherRemoteClass = loadClass("com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote")));
		} while (so == null);
		try {
			((LinkDispatcherRemote) so.servant).abend();
			return;
		} catch (Throwable ex) {
			Object exCopy = null;
			try {
				exCopy = Util.copyObject(ex, _orb());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (exCopy instanceof EJBException)
				throw (EJBException) exCopy;
			try {
				throw Util.wrapException((Throwable) exCopy);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new EJBException(e);
			}
		} finally {
			_servant_postinvoke(so);
		}
	}

	/**
	 * Resolves a class by name and turns the checked ClassNotFoundException into
	 * NoClassDefFoundError, keeping its message. That lets the inline cache expressions above call
	 * it without a try block.
	 */
	static Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
