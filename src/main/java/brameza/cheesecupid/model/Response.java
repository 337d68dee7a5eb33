package brameza.cheesecupid.model;

import java.util.Map;

/**
 * The content the server sends and the app stores: drink groups, cheeses, drinks, resources and
 * the promotion, under one version.
 */
public class Response {

    private String version;
    private Map<String, String[]> bevgroups;
    private Map<String, String> resources;
    private Map<String, Item> cheeses;
    private Map<String, Item> beverages;
    private Map<String, String> promotion;

    public String getVersion() {
        return version;
    }

    public Map<String, String[]> getBevgroups() {
        return bevgroups;
    }

    public Map<String, String> getResources() {
        return resources;
    }

    public Map<String, Item> getCheeses() {
        return cheeses;
    }

    public Map<String, Item> getBeverages() {
        return beverages;
    }

    public Map<String, String> getPromotion() {
        return promotion;
    }
}
