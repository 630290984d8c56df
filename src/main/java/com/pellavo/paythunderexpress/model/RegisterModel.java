package com.pellavo.paythunderexpress.model;

/**
 * What the user types in the registration form, kept across its steps until it is sent.
 * tratamiento is the form of address; cc the phone's country code; condiciones whether the terms
 * were accepted; FBregister whether the data came from a Facebook login.
 */
public class RegisterModel {
    private String nombre;
    private String apellidos;
    private String email;
    private String pass;
    private String f_nacimiento;
    private String telefono;
    private int tratamiento;
    private int cc;
    private boolean condiciones;
    private boolean FBregister;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getF_nacimiento() {
        return f_nacimiento;
    }

    public void setF_nacimiento(String f_nacimiento) {
        this.f_nacimiento = f_nacimiento;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public int getTratamiento() {
        return tratamiento;
    }

    public void setTratamiento(int tratamiento) {
        this.tratamiento = tratamiento;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    public boolean isCondiciones() {
        return condiciones;
    }

    public void setCondiciones(boolean condiciones) {
        this.condiciones = condiciones;
    }

    public boolean isFBregister() {
        return FBregister;
    }

    public void setFBregister(boolean FBregister) {
        this.FBregister = FBregister;
    }
}
