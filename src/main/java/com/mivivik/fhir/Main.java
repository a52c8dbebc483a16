/*
 * Generates an encoded token from a client id, token endpoint and private JWK, then prints it.
 */
package com.mivivik.fhir;

import security.CreateJWT;

public class Main {

    public static void main(String[] args){
        String clientId = "<CLIENT_ID>";
        String authEndpoint = "https://auth.example/token/oauth/token";
        String privateJWK = "<PRIVATE_JWK>";

        // Stays empty when generation throws, so an empty line is printed.
        String token = "";

        try{
            token = CreateJWT.generateEncodedToken(clientId, authEndpoint, privateJWK);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        System.out.println(token);

    }
}
