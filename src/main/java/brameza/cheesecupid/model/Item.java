/*
 * Plain data record that Gson fills from the content JSON and writes back when DownloadService
 * stores the whole Response. Most fields have only getters. DownloadService calls the three
 * ...Local setters with the names of the files it saved, and Util then loads from those files when
 * they exist instead of from the remote URLs.
 */
package brameza.cheesecupid.model;

import java.io.Serializable;

/**
 * A cheese or a drink. Relations name the ids of the items it pairs with; the ...Local fields name
 * the downloaded copies of its files in the app's files folder.
 */
public class Item implements Serializable {

    private String name;
    private String label;
    private String type;
    private String description;
    private String flavor;
    private String goeswith;
    /**
     * LocalSession.pairing looks these ids up in both cheeses and beverages; as PairingTest shows,
     * it drops unknown ids and keeps the rest in order.
     */
    private String[] relations;
    private String button;
    /**
     * Holds the last path segment of the button URL, such as cheese.png, or null when the item has
     * no button URL.
     */
    private String buttonLocal;
    private String detail;
    private String detailLocal;
    private String audio;
    private String audioLocal;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getFlavor() {
        return flavor;
    }

    public String getGoeswith() {
        return goeswith;
    }

    public String[] getRelations() {
        return relations;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public String getButtonLocal() {
        return buttonLocal;
    }

    public void setButtonLocal(String buttonLocal) {
        this.buttonLocal = buttonLocal;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetailLocal() {
        return detailLocal;
    }

    public void setDetailLocal(String detailLocal) {
        this.detailLocal = detailLocal;
    }

    public String getAudio() {
        return audio;
    }

    public String getAudioLocal() {
        return audioLocal;
    }

    public void setAudioLocal(String audioLocal) {
        this.audioLocal = audioLocal;
    }
}
