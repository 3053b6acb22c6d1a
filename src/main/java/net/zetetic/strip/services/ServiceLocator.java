/*
 * Lazily builds one shared ServiceLocator and, on first request, one ApplicationService and one
 * LoginRequestListener, caching each for later calls. The setters replace a cached object, so a
 * replacement takes effect only for getters called after it.
 */
package net.zetetic.strip.services;

import net.zetetic.strip.views.listeners.LoginRequestListener;

public class ServiceLocator {
    private static ServiceLocator instance;

    private ApplicationService applicationService;
    private LoginRequestListener loginRequestListener;

    protected ServiceLocator(){}

    public static ServiceLocator getInstance() {
        if (instance != null)
            return instance;

        instance = new ServiceLocator();
        return instance;
    }

    public ApplicationService getApplicationService() {
        if (applicationService != null)
            return applicationService;

        applicationService = new DefaultApplicationService();
        return applicationService;
    }

    public LoginRequestListener getLoginRequestListener(){
        if(loginRequestListener != null)
            return loginRequestListener;

        // The listener is built around the application service current at this moment; a later
        // setApplicationService does not reach a listener already built.
        loginRequestListener = new LoginRequestListener(getApplicationService(), new DefaultAuthenticationService());
        return loginRequestListener;
    }

    public void setApplicationService(ApplicationService applicationService){
        this.applicationService = applicationService;
    }

    public void setLoginRequestListener(LoginRequestListener loginRequestListener){
        this.loginRequestListener = loginRequestListener;
    }
}
