/*
 * Runs product activation: login opens a LoginDialog, passes it to ActivationState.activate and
 * reports any failure through that dialog. The verify methods check the install key and the trial
 * key through a new ActivationManager on each call. Failure messages come from
 * Resources.textBundle under decoded keys.
 */
package util;

public final class LorvovikLogin {

	public LorvovikLogin() {
	}

	/**
	 * Returns the result of activate; any Error or Exception shows a localized message in the
	 * dialog and leaves the result false, and the dialog is disposed in every case.
	 */
	public boolean login() {
		boolean activated = false;
		LoginDialog dialog = new LoginDialog();
		dialog.setSize(500, 300);
		try {

			ActivationState state = new ActivationState(dialog);
			activated = state.activate();

		} catch (UnsatisfiedLinkError e) {
			dialog.showMessage(Resources.textBundle.getString(decodeText("")));
		} catch (Error e) {
			dialog.showMessage(Resources.textBundle.getString(decodeText("")));
		} catch (Exception e) {
			dialog.showMessage(Resources.textBundle.getString(decodeText("")));
		} finally {
			if (!Resources.flag) {
				if (dialog != null) {
					dialog.dispose();
				}
			} else {
				dialog.dispose();
			}
			dialog = null;
			// any other throwable is swallowed and the current result returned
			return activated;
		}
	}

	/**
	 * Runs one login and exits the JVM whatever the result.
	 */
	public static void main(String[] args) {
		LorvovikLogin lorvovikLogin = new LorvovikLogin();
		lorvovikLogin.login();
		System.exit(0);
	}

	public String getProductID() throws RegistryException {
		ActivationManager manager = new ActivationManager();
		String s = manager.loadProductIDFromRegistry();
		return s;
	}

	/**
	 * With the flag clear, returns compare() only when an install key exists and false otherwise;
	 * with the flag set, returns whether the key exists.
	 */
	public boolean verifyInstallKey() {
		ActivationManager da = new ActivationManager();
		boolean exist = da.existInstallKey();
		if (!Resources.flag) {
			if (exist) {
				return da.compare();
			}
			exist = false;
		}
		return exist;
	}

	/**
	 * With the flag clear, returns compareTrial() if a trial key exists and -1 otherwise; with the
	 * flag set, returns 1 or 0 for whether it exists.
	 */
	public int verifyTrialKey() {
		ActivationManager da = new ActivationManager();
		int i = da.existTrialKey() ? 1 : 0;
		if (!Resources.flag) {
			if (i != 0) {
				return da.compareTrial();
			}
			i = -1;
		}
		return i;
	}

	public String getLogmsg() {
		return decodeText("");
	}

	/**
	 * Same position-cycled XOR as the other decoders, with its own five-entry key.
	 */
	private static String decodeText(String text) {
		char[] route2 = text.toCharArray();
		final int buf = route2.length;
		int mod = 0;
		while (mod < buf) {
			char t;
			switch (mod % 5) {
			case 0:
				t = 61;
				break;
			case 1:
				t = 42;
				break;
			case 2:
				t = 81;
				break;
			case 3:
				t = 63;
				break;
			default:
				t = 12;
				break;
			}
			route2[mod] = (char) (route2[mod] ^ t);
			mod++;
		}
		return new String(route2);
	}
}
