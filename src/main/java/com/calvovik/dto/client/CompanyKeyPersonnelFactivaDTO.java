/*
 * One key person at a company; every field, including the IsEmployee flag, is a plain String.
 */
package com.calvovik.dto.client;

public class CompanyKeyPersonnelFactivaDTO
{
    public String LastName;

    public String JobTitle;

    public String Level;

    public String Link;

    public String IsEmployee;

    public String FullName;

    public String FCode;

    public String FirstName;
}
