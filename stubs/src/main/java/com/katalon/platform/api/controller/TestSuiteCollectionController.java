/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.controller;

import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.model.TestSuiteCollectionEntity;

import java.util.List;

public interface TestSuiteCollectionController {
    List<TestSuiteCollectionEntity> getAllTestSuiteCollectionsInProject(ProjectEntity project) throws ResourceException;
}
