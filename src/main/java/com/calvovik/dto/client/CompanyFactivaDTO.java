/*
 * Holds a company's external profile in public fields: location and contact text, stock quote
 * values as strings, financial totals as longs, ratios as doubles, and lists of peer companies,
 * headlines and key personnel. Values are assigned directly with no checks. Numeric fields read 0
 * until set, and the lists stay null until assigned.
 */
package com.calvovik.dto.client;

import java.util.List;

public class CompanyFactivaDTO
{
    public String name;

    public String state;

    public double netProfitMargin;

    public String ticker;

    public String website;

    public double debtRatio;

    public String postalCode;

    public long TotalAssets;

    public long NetIncome;

    public double SalesPerEmployee;

    public String description;

    public String industry;

    public long Sales;

    public List<CompanyPeerCompanyFactivaDTO> peerCompanies;

    public long OperatingIncome;

    public long LastReportedEmployees;

    public String last;

    public List<CompanyHeadlineFactivaDTO> headlines;

    public double EmployeeGrowthInOneYear;

    public String mapUrl;

    public String country;

    public String street;

    public String currency;

    public String low;

    public String city;

    public String fiftyTwoWeekLow;

    public String high;

    public long TotalLiabilities;

    public String phoneNumber;

    public List<CompanyKeyPersonnelFactivaDTO> keyPersonnel;

    public String fiftyTwoWeekHigh;
}
