// Stand-in for the platform: replaces the platform's business web-service facade (injected, never called here).
package com.valvotor.itc.chita.webservice;

public interface IBusinessFacade {
}
