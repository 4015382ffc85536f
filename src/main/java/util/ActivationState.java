/*
 * Decides whether the program may run: stored keys are checked first, and the dialog loop starts
 * only when neither passes. activate keeps showing the selection panel until a product or trial
 * activation succeeds or the dialog confirms cancellation. Any panel answer other than OK inside a
 * branch returns false and leads back to that panel. Accepted keys are written to the registry, so
 * a later start passes the first checks.
 */
package util;

/**
 * 起動時の認証の流れ。登録済みのインストールキーか、有効な試用キーがあれば認証済み。
 * 無ければ LoginDialog で、製品版（ユーザー情報 → ハードウェアハッシュ → インストールキー）か
 * 試用版（試用開始 → ハードウェアハッシュ → 試用キー）かを選んでもらい、ActivationManager で確かめる。
 * 取り消されたら認証されていない。
 */
public class ActivationState {

    private final LoginDialog dialog;

    private final ActivationManager manager;

    public ActivationState(LoginDialog dialog) {
        this.dialog = dialog;
        this.manager = new ActivationManager();
    }

    /** 認証できれば true */
    public boolean activate() throws RegistryException, HardwareException {
        // A stored install key that compare() accepts skips every dialog.
        if (manager.existInstallKey() && manager.compare()) {
            return true;
        }
        // Otherwise a stored trial key passes when compareTrial() is not negative.
        if (manager.existTrialKey() && manager.compareTrial() >= 0) {
            return true;
        }
        while (true) {
            // Cancel exits only if cancelled() confirms it; otherwise the selection panel shows
            // again.
            if (dialog.displaySelectAuthorizePanel() == LoginDialog.CANCEL_BUTTON) {
                if (dialog.cancelled()) return false;
                continue;
            }
            boolean activated = dialog.getKindOfAuthorization() ? activateProduct() : activateTrial();
            if (activated) return true;
        }
    }

    /** 製品版: 取り消しや前へ戻るなら false */
    private boolean activateProduct() throws RegistryException, HardwareException {
        // Without stored user info the panel opens as a first entry; otherwise it is pre-filled
        // from the registry.
        boolean firstTime = !manager.existUserInfo();
        if (!firstTime) {
            dialog.setNameAndProductID(manager.loadUserNameFromRegistry(), manager.loadProductIDFromRegistry());
        }
        while (true) {
            if (dialog.displayUserInfoPanel(firstTime) != LoginDialog.OK_BUTTON) return false;
            // Stays on the user panel until checkProductID accepts; after a rejection it is no
            // longer shown as a first entry.
            if (manager.checkProductID(dialog.getProductID())) break;
            dialog.showMessage(Resources.textBundle.getString("invalid_product_id"));
            firstTime = false;
        }
        // User info is written before the key step, so it stays stored even if the user stops at a
        // later panel.
        manager.storeUserInfoToRegistry(dialog.getUserName(), dialog.getProductID());
        if (dialog.displayHardwareHashPanel(manager.getHardwareHash(dialog.getProductID())) != LoginDialog.OK_BUTTON) {
            return false;
        }
        while (true) {
            if (dialog.displayInstallKeyPanel() != LoginDialog.OK_BUTTON) return false;
            String key = dialog.getInstallKey();
            // Only a key that compare(key) accepts is stored; a wrong key shows a message and asks
            // again.
            if (manager.compare(key)) {
                manager.storeInstallKeyToRegistry(key);
                return true;
            }
            dialog.showMessage(Resources.textBundle.getString("invalid_install_key"));
        }
    }

    /** 試用版: 取り消しや前へ戻るなら false */
    private boolean activateTrial() throws RegistryException, HardwareException {
        // Both an OK answer and the start-trial choice are needed to go on.
        if (dialog.displayStartTrialPanel(manager.getTrialDays()) != LoginDialog.OK_BUTTON || !dialog.doesStartTrial()) {
            return false;
        }
        if (dialog.displayUserInfoPanel(!manager.existUserInfo()) != LoginDialog.OK_BUTTON) return false;
        manager.storeUserInfoToRegistry(dialog.getUserName(), dialog.getProductID());
        if (dialog.displayHardwareHashPanel(manager.getTrialHardwareHash(dialog.getProductID())) != LoginDialog.OK_BUTTON) {
            return false;
        }
        while (true) {
            if (dialog.displayInstallKeyPanel() != LoginDialog.OK_BUTTON) return false;
            String key = dialog.getInstallKey();
            // Trial keys pass on a non-negative compareTrial result; the previous run date is
            // stored with the key.
            if (manager.compareTrial(key) >= 0) {
                manager.storeTrialKeyToRegistry(key);
                manager.storePrevExecDate();
                return true;
            }
            dialog.showMessage(Resources.textBundle.getString("invalid_install_key"));
        }
    }
}
