/*
 * Holds one place-worked entry as read from and written to the placesworked path. Each field is
 * bound to the JSON member of the same name, so fields without getters still travel through JSON
 * both ways. Unknown JSON members are skipped when reading, so extra server fields do not make
 * parsing fail.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSProfileWorkContactInfo implements Serializable {

    @JsonProperty
    private String company;
    
    @JsonProperty
    private String companyRaw;
    
    @JsonProperty
    private Boolean completed;
    
    @JsonProperty
    private Boolean currentWorkPlace;
    
    @JsonProperty
    private String endMonth;
    
    @JsonProperty
    private String endMonthInNumber;
    
    @JsonProperty
    private Integer endYear;
    
    @JsonProperty
    private Long id;
    
    @JsonProperty
    private String industry;
    
    @JsonProperty
    private String industryDisplayValue;
    
    @JsonProperty
    private String industryName;
    
    @JsonProperty
    private String jobRole;
    
    @JsonProperty
    private String jobRoleDisplayValue;
    
    @JsonProperty
    private String jobTitle;
    
    @JsonProperty
    private String jobTitleRaw;
    
    @JsonProperty
    private String milestones;
    
    @JsonProperty
    private Long modifiedDate;
    
    @JsonProperty
    private String startMonth;
    
    @JsonProperty
    private String startMonthInNumber;
    
    @JsonProperty
    private Integer startYear;
    
    @JsonProperty
    private String title;

    @JsonProperty
    private Long userNum;
    
    /**
     * Lists every field by reflection, so new fields show up without editing this method.
     */
    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Getters exist only for company, job title, industry and job role; the other fields are
     * reached through JSON alone.
     */
    public String getCompany() {
        return company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getIndustry() {
        return industry;
    }

    public String getJobRole() {
        return jobRole;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setJobRole(String jobRole) {
        this.jobRole = jobRole;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * userNum and startYear can be set but have no getters, so they are read back only through
     * JSON.
     */
    public void setUserNum(Long userNum) {
        this.userNum = userNum;
    }

    public void setStartYear(Integer startYear) {
        this.startYear = startYear;
    }
}
