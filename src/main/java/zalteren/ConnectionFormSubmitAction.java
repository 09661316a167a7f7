/*
 * Carries a connect request as an ActionEvent: its five values start at null and zero, a sender
 * fills them through the setters, and a listener reads the module's address, port, module id and
 * both unit ids from this one object.
 */
package zalteren;

import java.awt.event.ActionEvent;

/**
 * @brief Connect event sent by the connection dialog, carrying the address and UIDs of the chosen module
 */
public class ConnectionFormSubmitAction extends ActionEvent {

    private String ip;
    private int port;
    /**
     * Written by setModuleID and read by getModuleId, names that differ in case.
     */
    private int module_id;
    private int uid;
    private int downstream_uid;

    public ConnectionFormSubmitAction(Object source, int id, String command) {
        super(source, id, command);
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getModuleId() {
        return module_id;
    }

    public void setModuleID(int module_id) {
        this.module_id = module_id;
    }

    public int getUID() {
        return uid;
    }

    public void setUID(int uid) {
        this.uid = uid;
    }

    public int getDownstreamUID() {
        return downstream_uid;
    }

    public void setDownstreamUID(int downstream_uid) {
        this.downstream_uid = downstream_uid;
    }
}
