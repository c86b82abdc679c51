// Stand-in for the maker's native licence library, which can't be had here. It always refuses:
// no licence file can be validated here.
package com.branovik.jna.service;

import com.branovik.jna.entity.LicenseData;

import org.springframework.stereotype.Service;

@Service
public class LicenseService {

    public LicenseData validLicFile() throws Exception {
        throw new IllegalStateException("No licence file can be validated by this stand-in");
    }
}
