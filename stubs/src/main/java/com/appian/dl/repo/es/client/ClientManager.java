// Stand-in for the search server client manager: there is no server, so it holds nothing.
package com.appian.dl.repo.es.client;

public class ClientManager {
}
